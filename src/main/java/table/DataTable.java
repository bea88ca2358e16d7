package table;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows read from one of the app's XML tables, in file order.
 */
public class DataTable {
    private List<DataRow> rows = new ArrayList<DataRow>();

    public List<DataRow> GetRows() {
        return rows;
    }

    public DataRow GetRow(int index) {
        return rows.get(index);
    }

    /**
     * The rows whose columns, named comma-separated in keys, hold the comma-separated values, e.g.
     * Select("mdindex,funget", "2,27").
     */
    public DataTable Select(String keys, String values) {
        String[] k = keys.split(",");
        String[] v = values.split(",");
        DataTable result = new DataTable();
        for (DataRow row : rows) {
            boolean match = true;
            // Values beyond the number of keys are ignored; with fewer values than keys, a row
            // matching the earlier pairs throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < k.length && match; i++) {
                Object cell = row.getValue(k[i].trim());
                // A missing or null cell never matches; both sides are compared as trimmed text,
                // so a cell holding 2 matches "2" but not "02".
                match = cell != null && cell.toString().equals(v[i].trim());
            }
            if (match) {
                result.rows.add(row);
            }
        }
        return result;
    }
}
