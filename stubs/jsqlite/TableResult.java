package jsqlite;

import java.util.Vector;

/**
 * Stand-in for javasqlite's jsqlite.TableResult: collects result rows as String[].
 */
public class TableResult implements Callback {
    public Vector rows = new Vector();

    public TableResult() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean newrow(String[] rowdata) {
        rows.addElement(rowdata);
        return false;
    }
}
