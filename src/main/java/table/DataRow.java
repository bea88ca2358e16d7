package table;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a DataTable: the value of each column by its name.
 */
public class DataRow {
    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Null when the row has no such column.
     */
    public Object getValue(String column) {
        // Also null when the column exists with a null value; the two cases can't be told apart
        // here.
        return values.get(column);
    }

    void setValue(String column, Object value) {
        values.put(column, value);
    }
}
