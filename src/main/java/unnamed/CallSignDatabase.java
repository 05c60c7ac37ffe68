/*
 * Serves call sign suggestions from a directory table in an asset-packaged SQLite database, merged
 * with contacts from the app's separate log database. getInstance keeps one instance per process
 * and opens it at once, so the asset copy happens up front. queryCallsigns attaches the log file
 * under the alias log, and searchCallsigns reuses that attachment on the same connection. Each
 * query falls back to the directory table alone when the log table cannot be reached.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.lang.ref.WeakReference;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Callsign database
 */
public class CallSignDatabase extends SQLiteAssetHelper {
    private static CallSignDatabase   instance  = null;
    private static int                dbVersion = 1;
    private static String             dbName    = "callsign";
    CallSignHelper callSignHelper;
    WeakReference<Context> contextRef;


    private CallSignDatabase(final Context context) {
        super(context, dbName, null, dbVersion);
        setForcedUpgrade(dbVersion);
        callSignHelper = CallSignHelper.getInstance(context);

    }

    /**
     * Utility calls to get instance
     * @param context context whose application context opens the database
     * @return the shared instance
     */
    public static CallSignDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new CallSignDatabase(context.getApplicationContext());
        }
        // Only the application context is stored, weakly, so that queryCallsigns can find the log
        // database path; the reference is replaced once it has been cleared.
        if (instance.contextRef == null || instance.contextRef.get() == null) {
            instance.contextRef = new WeakReference<>( context.getApplicationContext());
        }
        instance.getWritableDatabase();
        return instance;
    }


    /// Cursor for the callsigns
    public Cursor queryCallsigns() {
        SQLiteDatabase database = getReadableDatabase();

        String logPath = contextRef.get().getDatabasePath("log.db").getPath();
        try {
            File logDbFile = new File(logPath);
            if (logDbFile.exists()) {

                // Attaching makes log.log resolvable on this connection. A second ATTACH under the
                // same alias fails in SQLite, and that error is swallowed because the earlier
                // attachment still serves.
                database.execSQL("ATTACH ? AS log", new String[]{logPath});
            }
        } catch (SQLiteException sqex) {

        }
        Cursor cursor;
        StringBuilder query;

        // If the log is not attached, the UNION fails with SQLiteException, and only directory
        // rows are returned, with num, date and freq set to 0.
        try {
            query = new StringBuilder()
                    .append("SELECT UPPER(callSign) AS callsign, _id, COUNT(callSign) AS num, time AS date, freq FROM log.log")
                    .append(" GROUP BY UPPER(callSign)")
                    .append(" UNION ");

            query.append("SELECT CallSign AS callsign, rowid AS _id, 0 AS num, 0 AS date, 0 AS freq FROM Callsign");
            cursor = database.rawQuery(query.toString(), new String[]{});
        } catch (SQLiteException sqex) {

            query = new StringBuilder()
                    .append("SELECT CallSign AS callsign, rowid AS _id, 0 AS num, 0 AS date, 0 AS freq FROM Callsign");
            cursor = database.rawQuery(query.toString(), new String[]{});
        }
        return cursor;
    }

    /**
     * Exists function to assist with callsign validation.
     * @param callsign
     * @return true if exists in the database
     */
    public boolean exists(String callsign) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {


            // Matches on baseCall rather than CallSign; any row count above zero means the call
            // exists.
            cursor = database.rawQuery("SELECT Callsign FROM Callsign WHERE baseCall=?", new String[]{callsign});
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }

    /**
     * Search for callsigns
     * @param filter
     * @return Callsign based on starts-with filter
     */
    public Cursor searchCallsigns(String filter) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        StringBuilder query;

        // The outer GROUP BY callsign with MAX(date) folds a logged call and its directory row
        // into one. SQLite takes the bare columns from the row holding the maximum, so the logged
        // count and time win over the zeros.
        query = new StringBuilder()
                .append("SELECT callsign, _id, num, MAX(date), freq FROM (")
                .append("SELECT UPPER(callSign) AS callsign, _id, COUNT(callSign) AS num, time AS date, freq FROM log.log")
                .append(" WHERE callsign LIKE ?")
                .append(" GROUP BY UPPER(callSign)")
                .append(" UNION ");

        StringBuilder directoryQuery = new StringBuilder();
        directoryQuery.append("SELECT DISTINCT CallSign AS callsign, rowid AS _id, 0 AS num, 0 AS date, 0 AS freq FROM Callsign");
        directoryQuery.append(" WHERE callsign LIKE ?");
        // In SQLite a trailing LIMIT applies to the whole compound select, so inside the derived
        // table it caps the union at seven rows.
        directoryQuery.append(" LIMIT 7");

        query.append(directoryQuery);
        query.append(") T1 GROUP BY callsign");

        try {
            // The filter gets a trailing % for a starts-with match, so "DL1" becomes "DL1%". The
            // query relies on log having been attached by queryCallsigns; otherwise the fallback
            // runs the directory query alone.
            cursor = database.rawQuery(query.toString(), new String[]{filter + "%", filter + "%"});
        } catch (SQLiteException sqex) {
            cursor = database.rawQuery(directoryQuery.toString(), new String[]{filter + "%"});
        }
        return cursor;
    }
}
