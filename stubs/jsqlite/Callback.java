package jsqlite;

/**
 * Stand-in for javasqlite's jsqlite.Callback: receives the result rows of Database.exec.
 */
public interface Callback {
    boolean newrow(String[] rowdata);
}
