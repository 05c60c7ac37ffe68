package jsqlite;

/**
 * Stand-in for javasqlite's jsqlite.Exception: a database error from the jsqlite stand-in.
 */
public class Exception extends java.lang.Exception {
    public Exception(String message) {
        super(message);
    }
}
