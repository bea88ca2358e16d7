/*
 * Loads a table from XML. The stream is parsed whole into a DOM, each element directly under the
 * root becomes one DataRow mapping attribute names to string values, and rows are appended in
 * document order. Nested children are skipped. Parse and I/O failures propagate to the caller.
 */
package table;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Common {
    /**
     * Reads a table file: each element under the root is a row, and its attributes are the row's
     * columns, e.g. &lt;row mdindex="2" funget="27" module="MCUGAIN" channel="Main"/&gt;.
     */
    public static DataTable readXmlToTable(InputStream inStream)
            throws IOException, ParserConfigurationException, SAXException {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream)
                .getDocumentElement();
        DataTable table = new DataTable();
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Whitespace and comments between rows arrive as non-element nodes and are skipped
            // here.
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            DataRow row = new DataRow();
            NamedNodeMap attrs = nodes.item(i).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                // Values stay strings; callers such as DeviceUtil.InitDevMess parse them.
                row.setValue(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            }
            table.GetRows().add(row);
        }
        return table;
    }
}
