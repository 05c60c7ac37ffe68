package jsqlite;

/**
 * Stand-in for javasqlite's jsqlite.Constants: the open flags used by SpatialDatabaseHelper.
 */
public final class Constants {
    public static final int SQLITE_OPEN_READWRITE = 2;
    public static final int SQLITE_OPEN_CREATE = 4;
}
