/*
 * Keeps the QSO logbook, a queue of error reports and a record of data downloads in one SQLite
 * database at schema version 8, shared through the single instance that getInstance returns.
 * Logbook writes go through insertQso, updateQso, updateEntry and deleteEntry, which broadcast a
 * local "logbook-updated" intent after a successful write so listeners can refresh. Export helpers
 * select rows whose lotwExported or eqslExported flag is 0, group them by grid square and region,
 * and later set those flags to 1; any edit sets both flags back to 0. Error reports are stored
 * first, then posted as form data by a background task that deletes each row that got a 200
 * response.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Subjects.CqZoneSubject;
import com.fenveto.hamfinder.Subjects.DxccSubject;
import com.fenveto.hamfinder.Subjects.ItuZoneSubject;
import com.fenveto.hamfinder.Subjects.SubDxccSubject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java.net.HttpURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class LogDatabase extends SQLiteOpenHelper {
    /**
     * Single shared helper. It is created once from the application context, so it does not keep
     * an Activity alive.
     */
    private static LogDatabase sInstance;

    private LogDatabase(Context context) {

        // The version 8 passed here is compared with the stored version, and onUpgrade runs when
        // the stored version is lower.
        super(context, "log.db", null, 8);

    }

    public static LogDatabase getInstance(Context context) {


        if (sInstance == null) {
            sInstance = new LogDatabase(context.getApplicationContext());
        }
        // The context is held weakly. If it has been collected, the next getInstance call replaces
        // it, so later broadcasts and lookups have a context to use.
        if (sInstance.contextRef == null || sInstance.contextRef.get() == null) {
            sInstance.contextRef = new WeakReference<>(context.getApplicationContext());
        }
        // Opening the database here makes onCreate or onUpgrade run when the instance is fetched,
        // not on the first query.
        sInstance.getWritableDatabase();
        return sInstance;
    }

    /**
     * Keys to query against
     */
    public enum Column {
        NUMBER,
        FREQUENCY,
        CALL,
        DATE,
        TIME,
        GRID,
        LAT,
        LNG,
        COUNTY,
        STATE,
        COUNTRY,
        OTHER,
        MODE,
        BAND,
        CALLDXCC,
        CALLSHORTCOUNTRY,
        CALLCOUNTRY
    }

    /**
     * Shared broker that supplies the current location subjects and receives exceptions and error
     * reports.
     */
    Broker broker = Broker.getInstance();
    /**
     * Weak so the singleton never pins a Context. Callers check get() for null before use, and
     * notifyUpdated skips its broadcast when the reference is empty.
     */
    WeakReference<Context> contextRef;

    /**
     * Maps a query key to its log column. Several keys share a column (TIME and DATE give time,
     * FREQUENCY and BAND give freq, and CALL, CALLDXCC, CALLCOUNTRY and CALLSHORTCOUNTRY give
     * callSign), so a caller gets the raw stored value and must derive anything else from it.
     */
    private String columnName(Column c) {

        switch (c) {
            case TIME:
                return "time";
            case DATE:
                return "time";
            case CALL:
                return "callSign";
            case COUNTY:
                return "countyCode";
            case STATE:
                return "stateCode";
            case COUNTRY:
                return "countryCode";
            case FREQUENCY:
                return "freq";
            case NUMBER:
                return "_id";
            case GRID:
                return "gridSquare";
            case LAT:
                return "lat";
            case LNG:
                return "lng";
            case MODE:
                return "mode";
            case BAND:
                return "freq";
            case OTHER:
                return "other";
            case CALLDXCC:
                return "callSign";
            case CALLCOUNTRY:
                return "callSign";
            case CALLSHORTCOUNTRY:
                return "callSign";
            default:
                return null;
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each name and value is URL-encoded as
     * UTF-8, joined by "=", and the pairs are joined by "&". For example, ("a","b c") and
     * ("d","e") give "a=b+c&d=e".
     */
    private String encodeForm(List<BasicNameValuePair> params) throws UnsupportedEncodingException {

        // The first pair gets no leading "&", so the body never starts with a separator.
        boolean first = true;
        StringBuilder sb = new StringBuilder();

        for (BasicNameValuePair f : params) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(f.getName(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(f.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * The _id conflict clause replaces a row that has the same id, and the UNIQUE pair stops two
     * rows from sharing a product with the same date.
     */
    private void createProductTable(SQLiteDatabase db) {
        String CreateProductTable = "CREATE TABLE productDownload ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "product TEXT NOT NULL,"
                + "type TEXT NOT NULL,"
                + "date LONG DEFAULT 0,"
                + "CONSTRAINT prodDate UNIQUE (product, date))";

        db.execSQL(CreateProductTable);

    }

    /**
     * The column name is padded with spaces so it can be joined straight into SQL. LOTW gives
     * "SELECT min(time) FROM log WHERE  lotwExported = 0". A service not listed here leaves an
     * empty string.
     */
    private String exportedColumn(QslUploader.UploadService uploadService) {
        String column = "";
        switch (uploadService) {
            case EQSL:
                column = " eqslExported ";
                break;
            case LOTW:
                column = " lotwExported ";
                break;
        }
        return column;
    }

    /**
     * Selects the given keys from log, in order; duplicates are allowed. keys must not be empty,
     * because the trailing comma is removed by deleting the last character. DESC is appended only
     * when sortAscending is false. The caller owns and must close the returned cursor.
     */
    public Cursor queryLog(Column[] keys, Column sortBy, boolean sortAscending) {

        StringBuilder select = new StringBuilder();
        select.append("SELECT ");
        for (Column key : keys) {
            select.append(columnName(key));
            select.append(",");
        }
        // Removes the comma left after the last selected column. For keys {NUMBER, CALL} this
        // gives "SELECT _id,callSign FROM log".
        select.deleteCharAt(select.length() - 1);
        select.append(" FROM log");

        select.append(" ORDER BY ");
        select.append(columnName(sortBy));
        if (!sortAscending) {
            select.append(" DESC");
        }

        SQLiteDatabase db = getReadableDatabase();

        // The string is built only from fixed column names, so it needs no bind arguments.
        return db.rawQuery(select.toString(), new String[]{});

    }

    /**
     * Returns the time of the oldest log row not yet exported to the given service, read as a Date
     * from the stored milliseconds. If the query returns no row at all, the current time is used
     * instead.
     */
    public Date getEarliestUnexported(QslUploader.UploadService uploadService) {

        StringBuilder select = new StringBuilder();
        select.append("SELECT min(time) FROM log WHERE ");
        select.append(exportedColumn(uploadService)).append("= 0");

        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            c = db.rawQuery(select.toString(), new String[]{});
            if (c.moveToNext()) {
                return new Date(c.getLong(0));
            } else {
                return new Date();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the most recent recorded download for a product and type, because rows are ordered
     * by date with the newest first. Returns null when product is null or when nothing has been
     * recorded.
     */
    public Date getProductDownloadDate(Product.ProductKind product, DataDownloader.DownloadType downloadType) {
        Date result = null;
        SQLiteDatabase db = getReadableDatabase();
        if (product != null) {
            Cursor c = null;
            try {
                final String query = "SELECT date FROM productDownload WHERE product=? AND type=? ORDER BY date DESC";
                c = db.rawQuery(query, new String[]{product.toString(), downloadType.toString()});
                if (c.moveToFirst()) {
                    result = new Date(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Start an upload in the background
     */
    public void uploadErrorReports() {

        // AsyncTask runs doInBackground on a worker thread, so this call returns at once and the
        // network work stays off the caller's thread.
        new UploadTask().execute();
    }

    /**
     * Deletes a row from the table
     */
    public void deleteEntry(long id) {
        SQLiteDatabase db = getWritableDatabase();

        // Deleting an id that does not exist changes nothing, but listeners are still notified.
        db.execSQL("DELETE FROM log WHERE _id=?",
                new String[]{"" + id});
        notifyUpdated(id);
    }


    /**
     * Overwrites the editable fields of one QSO and sets both export flags back to 0, so the
     * edited contact is selected again by the next LoTW and eQSL exports. Always returns true,
     * because a failure would throw rather than return.
     */
    public boolean updateQso(long id, String callSign, double frequency, String mode, String notes) {

        SQLiteDatabase db = getWritableDatabase();

        db.execSQL("UPDATE log SET callSign=?, freq=?, mode=?, other=?, lotwExported=0, eqslExported=0  WHERE _id=?",
                new String[]{callSign, "" + frequency, mode, notes, "" + id});
        notifyUpdated(id);
        return true;
    }

    /**
     * Insert a log entry into the log table
     *
     * @return true if inserted into database
     */
    public boolean insertEntry(LogEntry entry) {
        return insertQso(entry.callSign, entry.frequency, entry.notes, entry.gridSquare, entry.county, entry.state,
                entry.country, entry.lat, entry.lng, entry.mode);

    }

    /**
     * True only when a names download has been recorded with a non-zero date for the country
     * product that the call sign maps to. Needs contextRef to still hold a context for the lookup.
     */
    public boolean hasNamesLoaded(String call) {
        if (call == null) {
            return false;
        }
        Date lastLoaded = getProductDownloadDate(GeoNamesDatabase.getInstance(contextRef.get()).getCountryProductType(call),
                DataDownloader.DownloadType.NAMES);

        return (lastLoaded != null && lastLoaded.getTime() != 0);
    }

    /**
     * Region subjects may hold a value containing "(?)". Such values are stored as NULL so they do
     * not take part in the region match in queryQsosInGrid.
     */
    private static String nullIfPlaceholder(String code) {
        if (code == null || code.contains("(?)")) {
            return null;
        } else {
            return code;
        }
    }

    /**
     * Logs a QSO at the operator's current position, taken from the broker's county, state,
     * country, grid and coarse location subjects.
     */
    public boolean insertLocalQso(String callsign, double frequency, String mode, String notes) {
        String county = (String) broker.getSubject(Broker.SubjectType.COUNTY).getValue();
        String state = (String) broker.getSubject(Broker.SubjectType.STATE).getValue();
        String country = (String) broker.getSubject(Broker.SubjectType.COUNTRY).getValue();

        county = nullIfPlaceholder(county);
        state = nullIfPlaceholder(state);
        country = nullIfPlaceholder(country);

        String gridsquare = (String) broker.getSubject(Broker.SubjectType.GRID_SQUARE)
                .getValue();
        Location location = (Location) broker.getSubject(Broker.SubjectType.COARSE_LATLONG)
                .getValue();
        double lat;
        double lng;
        // lat and lng are NOT NULL columns, so a missing location is stored as the fixed pair -90,
        // -180.
        if (location == null) {
            lat = -90;
            lng = -180;
        } else {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }

        return insertQso(callsign, frequency, notes, gridsquare, county, state, country, lat, lng, mode);
    }

    /**
     * Insert a QSO into the logbook
     *
     * @return true if inserted into database
     */
    public boolean insertQso(String callsign, double frequency, String notes, String gridSquare,
                             String countyCode, String stateCode, String countryCode, double lat, double lng, String mode) {
        SQLiteDatabase db = getWritableDatabase();
        // The contact time is the moment of insertion in epoch milliseconds, which matches the
        // millisecond range filters used by the export queries.
        long time = new Date().getTime();
        try {


            // A null call sign, notes, grid square or mode breaks a NOT NULL constraint. That
            // throws an SQLException, which makes this method return false without a broadcast.
            db.execSQL("INSERT INTO log(callSign,freq,other,time,gridSquare,countyCode,stateCode,countryCode,lat,lng,mode) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                    new String[]{callsign, "" + frequency, notes, "" + time, gridSquare,
                            countyCode, stateCode, countryCode, "" + lat, "" + lng,
                            mode});
        } catch (SQLException e) {
            return false;
        }
        // An id of -1 tells listeners that a row was added rather than identifying a changed row.
        notifyUpdated(-1);
        return true;
    }

    /**
     * Sends a local broadcast with action "logbook-updated" and the row id as the "id" extra. It
     * is skipped when the context has been collected.
     */
    private void notifyUpdated(long id) {
        Intent intent = new Intent("logbook-updated");
        // add data
        intent.putExtra("id", id);
        if (contextRef.get() != null) {
            LocalBroadcastManager.getInstance(contextRef.get()).sendBroadcast(intent);
        }
    }

    /**
     * Record a possible error in the databases for later reporting
     *
     * @return true if the report was stored
     */
    public boolean insertErrorReport(String gridSquare, String source, String errorType,
                                     String correctData, String incorrectData, String email) {
        boolean stored;
        Broker broker = Broker.getInstance();
        Context context = broker.getContext();
        // Stays "Unknown" when the package lookup fails, because the version column is NOT NULL.
        String version = "Unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // Stored as "1" or "0" because the paidUserBool constraint accepts only 0 or 1.
        String userUpgraded = broker.isPermitted("general_upgrades") ? "1" : "0";
        // A missing source, or the literal text "NULL", becomes "Unknown" so the NOT NULL sourceDb
        // column accepts it.
        if (source == null || source.equals("NULL")) {
            source = "Unknown";
        }
        SQLiteDatabase db = getWritableDatabase();
        try {


            // Any null argument among the NOT NULL columns, such as a null email, raises
            // SQLiteConstraintException. That exception is passed to the broker and the method
            // returns false.
            db.execSQL("INSERT INTO errorList(gridSquare,sourceDb,errorType,version,paidUser,correctValue,incorrectValue,email) VALUES (?,?,?,?,?,?,?,?)",
                    new String[]{gridSquare, source, errorType, version, userUpgraded, correctData, incorrectData, email});
            stored = true;
        } catch (SQLiteConstraintException e) {
            this.broker.handleException(e);
            stored = false;
        }
        return stored;
    }

    /**
     * Posts every stored error report and removes the rows that were sent. A row that fails stays
     * in errorList and is tried again on the next upload.
     */
    class UploadTask extends AsyncTask<Void, Integer, Void> {

        private UploadTask() {
        }

        protected Void doUpload(Void... voids) {

            SQLiteDatabase db = getWritableDatabase();
            if (db.isOpen()) {

                // _id is read at index 5 only after a row has been sent successfully, so it can be
                // queued for deletion.
                Cursor c = db.rawQuery("SELECT gridSquare,sourceDb,errorType,version,paidUser,_id,correctValue,incorrectValue,email FROM errorList", new String[]{});
                ArrayList<Integer> ids = new ArrayList<>(c.getCount());
                while (c.moveToNext()) {
                    String grid = c.getString(0);
                    String source = c.getString(1);
                    String errorType = c.getString(2);
                    String version = c.getString(3);
                    String paid = c.getString(4);
                    String correctValue = c.getString(6);
                    String incorrectValue = c.getString(7);
                    String email = c.getString(8);
                    // The stored 0/1 flag is sent as "Yes" or "No".
                    if ("1".equals(paid)) {
                        paid = "Yes";
                    } else {
                        paid = "No";
                    }

                    try {
                        List<BasicNameValuePair> paramList = new ArrayList<>();
                        paramList.add(new BasicNameValuePair("entry.1840528687", grid));
                        paramList.add(new BasicNameValuePair("entry.406732602", source));
                        paramList.add(new BasicNameValuePair("entry.369248655", errorType));
                        paramList.add(new BasicNameValuePair("entry_331766136", paid));
                        paramList.add(new BasicNameValuePair("entry.240391797", version));
                        paramList.add(new BasicNameValuePair("entry_1945460816", correctValue));
                        paramList.add(new BasicNameValuePair("entry.470284934", incorrectValue));
                        paramList.add(new BasicNameValuePair("entry_795913129", email));
                        paramList.add(new BasicNameValuePair("draftResponse", "[,,&quot;659293089069068908&quot;]\n"));
                        paramList.add(new BasicNameValuePair("pageHistory", "0"));
                        paramList.add(new BasicNameValuePair("fbzx", "1608817002751623479"));
                        paramList.add(new BasicNameValuePair("submit", "Submit"));

                        // The target address comes from the default shared preference
                        // "error-report-url", with a built-in address used when that key is
                        // absent.
                        URL url = new URL(PreferenceManager.getDefaultSharedPreferences(contextRef.get()).getString("error-report-url",
                                "https://docs.google.com/forms/d/FORM_ID_PLACEHOLDER/formResponse"));
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // The read timeout is 10 s and the connect timeout is 15 s. A timeout
                        // surfaces as an IOException, which skips this row.
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Accept-Encoding", "gzip");
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        OutputStream os = conn.getOutputStream();
                        // The encoded body is written before the response code is read.
                        // getResponseCode sends the request if it has not gone yet.
                        byte[] outputBytes = encodeForm(paramList).getBytes(Charset.forName("UTF8"));

                        os.write(outputBytes);
                        os.close();
                        conn.connect();
                        int response = conn.getResponseCode();
                        conn.disconnect();

                        // Any status other than 200 is reported and the row is kept, because
                        // continue skips the ids.add below.
                        if (response != 200) {
                            broker.reportError("LogDb", "Response Code=" + response);
                            continue;
                        }
                    } catch (ClientProtocolException e) {
                        broker.handleException(e);
                        continue;
                    } catch (IOException e) {
                        broker.handleException(e);
                        continue;
                    }
                    ids.add(c.getInt(5));


                }
                // Rows are deleted only after the cursor loop has finished, so the cursor being
                // read is not changed while it is iterated.
                if (db.isOpen()) {
                    for (Integer id : ids) {
                        db.delete("errorList", "_id=?", new String[]{"" + id});
                    }
                    c.close();
                }

            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread, so the database reads and the network posts
            // stay off the UI thread.
            return doUpload(params);
        }

    }

    /**
     * Only QSOs not yet exported to LoTW and within the inclusive time range in milliseconds are
     * returned. The match level depends on which region codes are null: with no state the match
     * is by country, with no county by state, and otherwise by county.
     */
    public Qso[] queryQsosInGrid(GridSquare gridSquare, Date start, Date end) {
        // Times are bound as millisecond strings, and both ends of the range are inclusive.
        SQLiteDatabase db = getReadableDatabase();
        List<Qso> qsos = new ArrayList<>();
        Cursor c = null;
        try {

            if (gridSquare.stateCode == null) { // Country level
                c = db.rawQuery(
                        "SELECT callSign,freq,mode,time,other FROM log"
                                + " WHERE gridSquare=? and countryCode=? and stateCode IS NULL"
                                + " and time>=? and time<=? and lotwExported=0",
                        new String[]{gridSquare.grid, gridSquare.countryCode, "" + start.getTime(),
                                "" + end.getTime()});
            } else if (gridSquare.countyCode == null) { // State level
                c = db.rawQuery(
                        "SELECT callSign,freq,mode,time,other FROM log"
                                + " WHERE gridSquare=? and stateCode=? and countryCode=? and countyCode IS NULL"
                                + " and time>=? and time<=? and lotwExported=0",
                        new String[]{gridSquare.grid, gridSquare.stateCode,
                                gridSquare.countryCode, "" + start.getTime(),
                                "" + end.getTime()});
            } else {// County level
                c = db.rawQuery(
                        "SELECT callSign,freq,mode,time,other FROM log"
                                + " WHERE gridSquare=? and countyCode=? and stateCode=? and countryCode=?"
                                + " and time>=? and time<=? and lotwExported=0",
                        new String[]{gridSquare.grid, gridSquare.countyCode, gridSquare.stateCode,
                                gridSquare.countryCode, "" + start.getTime(),
                                "" + end.getTime()});
            }
            while (c.moveToNext()) {
                // LoTW needs a band: a QSO saved outside the bands is left out.
                if (!FrequencyValidator.isAmateurFrequency(c.getDouble(1))) continue;
                Qso qso = new Qso();
                qso.callSign = c.getString(0);
                qso.frequency = c.getDouble(1);
                // Only one frequency is stored per contact, so the receive frequency and band are
                // copied from the transmit values.
                qso.rxFrequency = c.getDouble(1);
                qso.band = FrequencyValidator.getBand(c.getDouble(1));
                qso.rxBand = FrequencyValidator.getBand(c.getDouble(1));
                // valueOf throws IllegalArgumentException when the stored mode text is not a
                // constant of Qso.Mode, and that ends the whole query.
                qso.mode = Qso.Mode.valueOf(c.getString(2));
                qso.time = new Date(c.getLong(3));
                qso.notes = c.getString(4);
                qsos.add(qso);
            }
            c.close();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return qsos.toArray(new Qso[qsos.size()]);
    }

    /**
     * Groups unexported rows in the time range by grid square and region codes, and averages their
     * lat and lng to place each group. Returns null when the context has been collected, because
     * the name lookups need a context.
     */
    public GridSquare[] getGridSquares(Date start, Date end) {
        if (contextRef.get() == null) {
            return null;
        }
        GeoNamesDatabase geo = GeoNamesDatabase.getInstance(contextRef.get());
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;

        try {
            c = db.rawQuery(
                    "SELECT gridSquare,countyCode,stateCode,countryCode,avg(lat),avg(lng) FROM log"
                            + " WHERE time>=? and time<=? AND lotwExported=0"
                            + " GROUP BY gridSquare,countyCode,stateCode,countryCode",
                    new String[]{"" + start.getTime(), "" + end.getTime()});
            ArrayList<GridSquare> gs = new ArrayList<>();
            while (c.moveToNext()) {
                try {

                    // The lookup is keyed by the state code. Its second value picks which field
                    // receives the first value: 1 sets subdivisionName and copies the county name
                    // into subdivision, 2 sets regionName, and any other value leaves both unset.
                    Pair<String, Integer> result = geo.getGabbiInfo(
                            c.getString(2));
                    GridSquare g = new GridSquare();
                    g.grid = c.getString(0);
                    g.countyCode = c.getString(1);
                    g.stateCode = c.getString(2);
                    g.countryCode = c.getString(3);
                    g.state = geo.getStateName(c.getString(2));
                    g.county = geo.getCountyName(c.getString(1));
                    switch (result.second()) {
                        case 1:
                            g.subdivision = g.county;
                            g.subdivisionName = result.first();
                            break;
                        case 2:
                            g.regionName = result.first();
                            break;
                    }
                    // The DXCC entity is found first, because the ITU zone, the sub-entity and the
                    // CQ zone lookups below all depend on it.
                    g.dxcc = DxccSubject.lookupDxcc(g.state, c.getString(3), null);
                    g.country = geo.getCountryName(c.getString(3));
                    // The zones are computed from the averaged position of the group, read as
                    // floats.
                    g.ituZone = ItuZoneSubject.ituZoneOf(g.dxcc, c.getFloat(4), c.getFloat(5));
                    String subDXCC = SubDxccSubject.subdivisionFor(g.dxcc, c.getString(2), c.getFloat(4), c.getFloat(5));
                    g.cqZone = CqZoneSubject.lookupZone(g.dxcc, subDXCC, c.getString(2), c.getFloat(4),
                            c.getFloat(5));

                    gs.add(g);
                } catch (GeoException e) {
                    broker.handleException(e);
                }
            }
            return gs.toArray(new GridSquare[gs.size()]);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the call sign, frequency, mode and notes of one row. Throws IllegalStateException
     * when no row has the given id.
     */
    public Quad<String, Double, String, String> getQsoTuple(long logId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT callSign,freq,mode,other FROM log WHERE _id=?",
                    new String[]{"" + logId});

            if (c.moveToNext()) {
                String callSign = c.getString(0);
                double freq = c.getDouble(1);
                String mode = c.getString(2);
                String notes = c.getString(3);
                return new Quad<>(callSign, freq, mode, notes);

            } else {
                throw new IllegalStateException("No log value with given id! id="
                        + logId);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public ArrayList<Long> getAllIds() {
        Cursor c = null;
        try {
            // Reuses queryLog to list every _id in ascending order.
            c = queryLog(new Column[]{Column.NUMBER}, Column.NUMBER, true);
            ArrayList<Long> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stamps the download with the current time. Because date is part of the unique pair, each
     * call normally adds a row, and getProductDownloadDate picks the newest one.
     */
    public void recordProductDownload(Product.ProductKind product, DataDownloader.DownloadType downloadType) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO productDownload(product,type,date) VALUES (?,?,?)",
                new String[]{
                        product.toString(), downloadType.toString(),
                        "" + System.currentTimeMillis()});

    }

    /**
     * Flags every row in the inclusive range, whatever its region, so none of them appear in later
     * queryQsosInGrid or getGridSquares results.
     */
    public void markLotwExported(Date start, Date end) {
        getWritableDatabase().execSQL(
                "UPDATE log SET lotwExported=1" + " WHERE time>=? AND time<=?",
                new String[]{"" + start.getTime(), "" + end.getTime()});
    }

    /**
     * Writes every field of the entry, including its time, back to the row with entry.id. It also
     * sets both export flags back to 0 and always returns true.
     */
    public boolean updateEntry(LogEntry entry) {
        SQLiteDatabase db = getWritableDatabase();
        //@formatter:off
        db.execSQL("UPDATE log "
                        + "SET callSign = ?,"
                        + "freq = ?,"
                        + "other = ?,"
                        + "time = ?,"
                        + "gridSquare = ?,"
                        + "countyCode = ?,"
                        + "stateCode = ?,"
                        + "countryCode = ?,"
                        + "lat = ?,"
                        + "lng = ?,"
                        + "mode = ?,"
                        + " lotwExported=0, eqslExported=0 "
                        + "WHERE _id=?",
                new String[]{
                        entry.callSign, "" + entry.frequency, entry.notes, "" + entry.time, entry.gridSquare, entry.county,
                        entry.state, entry.country, "" + entry.lat, "" + entry.lng, entry.mode, "" + entry.id
                });
        notifyUpdated(entry.id);
        return true;
        //@formatter:on

    }

    /**
     * An id of 0 returns an empty LogEntry without querying the database. Any other id that has no
     * row throws IllegalStateException.
     */
    public LogEntry getEntry(long id) {
        LogEntry entry = new LogEntry();
        if (id != 0) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = null;
            try {
                c = db.rawQuery("SELECT callSign,freq,other,time,"
                                + "gridSquare,countyCode,stateCode,countryCode,lat,lng,mode "
                                + "FROM log WHERE _id=?",
                        new String[]{"" + id});

                if (c.moveToNext()) {

                    entry.callSign = c.getString(0);
                    entry.frequency = c.getDouble(1);
                    entry.notes = c.getString(2);
                    entry.time = c.getLong(3);
                    entry.gridSquare = c.getString(4);
                    entry.county = c.getString(5);
                    entry.state = c.getString(6);
                    entry.country = c.getString(7);
                    entry.lat = c.getDouble(8);
                    entry.lng = c.getDouble(9);
                    entry.mode = c.getString(10);
                    entry.id = id;
                } else {
                    throw new IllegalStateException("No log value with given id! id="
                            + id);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return entry;
    }

    /**
     * Marks every row in the log as exported to eQSL, not only the rows returned by
     * getUnexportedEqslIds.
     */
    public void markEqslExported() {
        getWritableDatabase().execSQL("UPDATE log SET eqslExported=1 ", new String[]{});
    }

    /**
     * Lists the ids of rows that have not yet been exported to eQSL.
     */
    public ArrayList<Long> getUnexportedEqslIds() {
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            c = db.rawQuery("SELECT _id FROM log WHERE eqslExported=0", new String[]{});
            ArrayList<Long> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns each download as the product and type joined by "_", with its date. For example,
     * product P with type NAMES gives "P_NAMES". The caller owns the cursor and must close it.
     */
    public Cursor getProductDownloads() {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT product || '_' || type, date FROM productDownload", new String[]{});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // countyCode, stateCode and countryCode are the only nullable text columns.
        // queryQsosInGrid uses their NULLs to tell a country-level, state-level or county-level
        // match apart.
        String CreateLogTable = "CREATE TABLE log ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
                + "callSign TEXT NOT NULL, "
                + "freq REAL NOT NULL, "
                + "other TEXT NOT NULL, "
                + "time INT NOT NULL, "
                + "gridSquare TEXT NOT NULL, "
                + "countyCode TEXT, "
                + "stateCode TEXT, "
                + "countryCode TEXT, "
                + "lat REAL NOT NULL, "
                + "lng REAL NOT NULL, "
                + "mode TEXT NOT NULL, "
                + "lotwExported INTEGER DEFAULT 0 check(lotwExported=0 or lotwExported=1),"
                + "eqslExported INTEGER DEFAULT 0 check(eqslExported=0 or eqslExported=1)"
                + ")";
        db.execSQL(CreateLogTable);

        String CreateErrorTable = "CREATE TABLE errorList ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "gridSquare TEXT NOT NULL,"
                + "sourceDb TEXT NOT NULL,"
                + "errorType TEXT NOT NULL,"
                + "version TEXT NOT NULL,"
                + "paidUser INT NOT NULL,"
                + "correctValue TEXT NOT NULL,"
                + "incorrectValue TEXT NOT NULL,"
                + "email TEXT NOT NULL,"
                + "CONSTRAINT paidUserBool check( paidUser=0 or paidUser=1)"
                + ")";
        db.execSQL(CreateErrorTable);

        createProductTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // At version 7 the productDownload table is dropped so that case 7 below can recreate it
        // with the current schema.
        if (oldVersion == 7) {
            db.execSQL("DROP TABLE productDownload");
        }
        // Each step falls through to apply every later migration
        switch (oldVersion) {
            // Cases fall through, so each migration step runs from oldVersion upward. From 4 the
            // steps add email, then both export flags, then the product table.
            case 1:
                db.execSQL("ALTER TABLE errorList ADD COLUMN correctValue TEXT NOT NULL DEFAULT ' '");
            case 2:
                db.execSQL("ALTER TABLE log ADD COLUMN mode TEXT DEFAULT 'UNKNOWN'");
            case 3:
                db.execSQL("ALTER TABLE errorList ADD COLUMN incorrectValue TEXT NOT NULL DEFAULT ' '");
            case 4:
                db.execSQL("ALTER TABLE errorList ADD COLUMN email TEXT NOT NULL DEFAULT ' '");
            case 5:
                db.execSQL("ALTER TABLE log ADD COLUMN lotwExported INTEGER DEFAULT 0 check(lotwExported=0 or lotwExported=1)");
                db.execSQL("ALTER TABLE log ADD COLUMN eqslExported INTEGER DEFAULT 0 check(eqslExported=0 or eqslExported=1)");
            // Version 6 has no table changes of its own and only needs the productDownload table
            // created.
            case 6:
            case 7:
                createProductTable(db);
        }
    }

    /**
     * Serializable copy of one log row. time is in epoch milliseconds and id is the row's _id.
     * county, state and country hold the region codes.
     */
    public static class LogEntry implements Serializable {
        public String callSign;
        public double frequency;
        public String notes;
        public String gridSquare;
        public String county;
        public String state;
        public String country;
        public double lat;
        public double lng;
        public String mode;
        public long time;
        public long id;
    }

}
