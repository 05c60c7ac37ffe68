package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Singleton over the "geonames" SQLite database. Every lookup holds the static read lock and
 * accept holds the write lock, so no lookup sees a half-copied table. Ids that could not
 * be resolved carry the suffix "(?)", and the name getters hand them back unchanged.
 */
public class GeoNamesDatabase extends SQLiteAssetHelper implements GeoDataListener {
    private static GeoNamesDatabase instance;
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static String databaseName = "geonames";
    private static int databaseVersion = 11;

    WeakReference<Context> contextRef;

    private HashMap<NameSource, String> countyNameColumns;
    private HashMap<NameSource, String> stateNameColumns;
    private HashMap<NameSource, String> countryNameColumns;

    private GeoNamesDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
        setForcedUpgrade(databaseVersion);
        lock.writeLock().lock();
        // Opened once under the write lock, so any work done on first open is finished before a
        // reader can get in.
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.close();
        } finally {
            lock.writeLock().unlock();
        }

        //populates hashmaps
        countyNameColumns = new HashMap<>(3);
        // Direct has no column in these maps. Every caller returns before looking it up, so a null
        // column name never reaches the SQL. Database maps to the plain name column.
        countyNameColumns.put(NameSource.GM, "GMCountyName");
        countyNameColumns.put(NameSource.GN, "GNCountyName");
        countyNameColumns.put(NameSource.MQ, "MQCountyName");
        countyNameColumns.put(NameSource.Database, "name");


        stateNameColumns = new HashMap<>(3);
        stateNameColumns.put(NameSource.GM, "GMStateName");
        stateNameColumns.put(NameSource.GN, "GNStateName");
        stateNameColumns.put(NameSource.MQ, "MQStateName");
        stateNameColumns.put(NameSource.Database, "name");


        countryNameColumns = new HashMap<>(3);
        countryNameColumns.put(NameSource.GM, "GMCountryName");
        countryNameColumns.put(NameSource.GN, "GNCountryName");
        countryNameColumns.put(NameSource.MQ, "MQCountryName");
        countryNameColumns.put(NameSource.Database, "name");
    }

    /**
     * Built from the application context, so the singleton never holds an Activity. The weak
     * reference is renewed if it was never set or has been cleared.
     */
    public static synchronized GeoNamesDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GeoNamesDatabase(context.getApplicationContext());
        }
        if (instance.contextRef == null || instance.contextRef.get() == null) {
            instance.contextRef = new WeakReference<>(context.getApplicationContext());
        }
        // Reopens the connection that the constructor closed, so it is ready for the queries that
        // follow.
        instance.getWritableDatabase();
        return instance;
    }

    /**
     * Utility function to perform single result queries
     *
     * @param query    The query
     * @param args     The arguments
     * @param nullText The string that will be returned if it fails
     * @return The first result of the query
     * @throws GeoException
     */
    private synchronized String querySingleValue(String query, String[] args, String nullText) throws GeoException {
        // nullText comes back when no row matches or the query throws IllegalArgumentException. A
        // NULL in the column comes back as null.
        String result = nullText;
        Cursor cursor = null;
        try {
            lock.readLock().lockInterruptibly();
            SQLiteDatabase geoDb = getReadableDatabase();
            cursor = geoDb.rawQuery(query, args);
            // An ambiguous match is an error rather than a silent pick of one row.
            if (cursor.getCount() > 1)
                throw new GeoException("Too many results found!");
            while (cursor.moveToNext()) {
                result = cursor.getString(0);
            }

        } catch (IllegalArgumentException | InterruptedException ignored) {

        } finally {
            lock.readLock().unlock();
            if (cursor != null)
                cursor.close();
        }

        return result;
    }


    /**
     * Finds a country by its dxcc number
     *
     * @param dxcc The DXCC
     * @return The country code
     * @throws GeoException
     */
    public String findCountryByDxcc(int dxcc) throws GeoException {
        // Empty string, not null, when no country has this default DXCC.
        return querySingleValue("SELECT _id FROM country WHERE defaultDxcc=?", new String[]{dxcc + ""}, "");
    }


    /**
     * Converts the country name or abbreviation for the country to a code
     *
     * @param namesource Names represented are Geo,MQ,or GM. This is the prefered naming converion
     * @param countryName The name of the country
     * @return the code of the country, or null if the name is null
     * @throws GeoException
     */
    public synchronized String findCountryId(NameSource namesource, String countryName) throws GeoException {
        // With Direct the input is returned unchanged, and a null name always gives null.
        String result = countryName;
        Cursor cursor = null;
        if (countryName == null) {
            result = null;
        } else if (namesource != NameSource.Direct) {

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT _id,primaryCountry ");
            sb.append("FROM country ");
            sb.append("WHERE ").append(countryNameColumns.get(namesource)).append("=? COLLATE NOCASE");

            result = "(?)";
            try {
                lock.readLock().lockInterruptibly();
                SQLiteDatabase geoDb = getReadableDatabase();
                cursor = geoDb.rawQuery(sb.toString(), new String[]{countryName});
                result = countryName + "(?)";
                // A missing country throws, unlike the state and county lookups, which return name
                // + "(?)".
                if (cursor.getCount() == 0)
                    throw new GeoException("No Results Found");
                // Rows overwrite the result until a row flagged primaryCountry=1 has been read, so
                // the first primary row wins. Example: rows (A,0), (B,1), (C,1) give B. With no
                // primary row, the last row is kept but only accepted when it is the only row.
                boolean foundPrimary = false;
                while (cursor.moveToNext()) {
                    if (!foundPrimary) {
                        result = cursor.getString(0);
                    }
                    if (cursor.getInt(1) == 1) {
                        foundPrimary = true;
                    }
                }
                if (cursor.getCount() > 1 && !foundPrimary)
                    throw new GeoException("Too many results found");
            } catch (InterruptedException ignored) {

            } finally {
                lock.readLock().unlock();
                if (cursor != null)
                    cursor.close();
            }
        }
        return result;
    }

    /**
     * Attempts to find the state id by the state name.
     *
     * @param namesource What type of geodatabase?
     * @param stateName  The name of the state
     * @return The state id
     * @throws GeoException
     */
    public String findStateIdByDxcc(NameSource namesource, String stateName, int dxcc) throws GeoException {
        // With Direct the name passes through. Otherwise a name with no match comes back as name +
        // "(?)", and two matches throw GeoException.
        String result = stateName;

        if (namesource != NameSource.Direct) {
            if (stateName == null) {
                result = null;
            } else {
                // Fallback returned when no state matches; the "(?)" suffix makes isReliable false
                // and stops the getters from querying.
                result = stateName + "(?)";
                result = querySingleValue("SELECT _id FROM state WHERE dxcc=? AND " + stateNameColumns.get(namesource) + " =? COLLATE NOCASE", new String[]{dxcc + "", stateName}, result);
            }
        }
        return result;
    }

    /**
     * Attempts to find the state id by the state name.
     *
     * @param namesource  What type of geodatabase?
     * @param stateName   The name of the state
     * @param countryCode The country that the state is in.
     * @return The state id
     * @throws GeoException
     */
    public String findStateId(NameSource namesource, String stateName, String countryCode) throws GeoException {
        // Same rules as findStateIdByDxcc, scoped by country code instead of DXCC.
        String result = stateName;

        if (namesource != NameSource.Direct) {
            if (stateName == null) {
                result = null;
            } else {
                result = stateName + "(?)";
                result = querySingleValue("SELECT _id FROM state WHERE countryCode=? AND " + stateNameColumns.get(namesource) + " =? COLLATE NOCASE", new String[]{countryCode, stateName}, result);
            }
        }
        return result;
    }


    /**
     * Attempts to get the corresponding code for the county/county equivalent
     * Requires the corresponding country id
     *
     * @param namesource What type of geodatabase?
     * @param countyName The name of the county/county equivalent
     * @return The county code
     * @throws GeoException
     */
    public synchronized String findCountyId(NameSource namesource, String countyName, String stateCode, String countryCode) throws GeoException {
        String result = countyName;

        if (namesource != NameSource.Direct) {
            if (countyName == null) {
                result = null;
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT _id ");
                builder.append("FROM county ");
                builder.append("WHERE countryCode=? AND stateCode=? AND ").append(countyNameColumns.get(namesource)).append(" = ?  COLLATE NOCASE");
                // Exact match first. Two exact matches throw to the caller; only the prefix
                // attempts below swallow that error.
                result = querySingleValue(builder.toString(), new String[]{countryCode, stateCode, countyName}, null);
                if (result == null) {
                    // Each space-separated word is then tried as a prefix, in order, and the first
                    // word that matches exactly one county wins. Example: "Salt Lake" tries
                    // "Salt%" and then "Lake%". An empty word from repeated spaces becomes "%",
                    // which matches any county in the state.
                    String[] words = countyName.split(" ");
                    for (String word : words) {
                        try {
                            StringBuilder builder2 = new StringBuilder();
                            builder2.append("SELECT _id ");
                            builder2.append("FROM county ");
                            builder2.append("WHERE countryCode=? AND stateCode=? AND ").append(countyNameColumns.get(namesource)).append(" LIKE ?  COLLATE NOCASE");
                            result = querySingleValue(builder2.toString(), new String[]{countryCode, stateCode, word + "%"}, null);
                        } catch (GeoException ignored) {
                        }
                        if (result != null)
                            break;
                    }
                    // No word matched, so the county is marked unresolved.
                    if (result == null)
                        result = countyName + "(?)";
                }
            }
        }
        return result;
    }

    @Override
    public boolean accept(String path) {
        // Copies the state and county rows from the database file at path into this one; rows with
        // an existing _id are replaced. Returns true once the copy has been committed and newDb
        // detached.
        boolean success = false;
        SQLiteDatabase geoDb = null;
        try {
            lock.writeLock().lockInterruptibly();
            geoDb = getWritableDatabase();
            try {
                // Drops any newDb that is still attached; the error raised when none is attached
                // is ignored.
                geoDb.execSQL("DETACH DATABASE newDb", new String[]{});
            } catch (SQLiteException ignored) {
            }
            // On API 11 to 13 the path is written into the SQL text, and the attach is skipped
            // when the file is absent. Other API levels bind the path as a parameter.
            if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
                if (new File(path).exists()) {
                    geoDb.execSQL("ATTACH DATABASE \"" + path + "\" AS newDb");
                }
            } else
                geoDb.execSQL("ATTACH DATABASE ? AS newDb", new String[]{path});
            // Both tables commit together or not at all.
            geoDb.beginTransaction();
            geoDb.execSQL("INSERT OR REPLACE INTO state(_id,cqZone,name,countryCode,GNStateName,MQStateName,GMStateName,dxcc,subDxcc,GabbiCode,GabbiName) SELECT _id,cqZone,name,countryCode,GNStateName,MQStateName,GMStateName,dxcc,subDxcc,GabbiCode,GabbiName FROM newDb.state");
            geoDb.execSQL("INSERT OR REPLACE INTO county(_id,name,stateCode,countryCode,GNCountyName,MQCountyName,GMCountyName) SELECT _id,name,stateCode,countryCode,GNCountyName,MQCountyName,GMCountyName FROM newDb.county");
            geoDb.setTransactionSuccessful();
            geoDb.endTransaction();
            geoDb.execSQL("DETACH DATABASE newDb", new String[]{});
            success = true; //if it goes to catch before here this wont run
            // VACUUM runs after the transaction has ended, because SQLite refuses it inside one.
            geoDb.execSQL("VACUUM", new String[]{});
            if (contextRef.get() != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
                SharedPreferences.Editor editor = prefs.edit();
                // Records the time of the last successful update.
                editor.putLong("download-last-update-checked", System.currentTimeMillis());
                editor.apply();
            }
        } catch (InterruptedException ignored) {
        } finally {

            lock.writeLock().unlock();
            // A transaction still open here means an insert threw before setTransactionSuccessful,
            // so ending it rolls the copy back. The file at path is then deleted whatever the
            // outcome. deleteDatabase takes only the file name, so the file must sit in the app's
            // database directory.
            if (geoDb != null && geoDb.inTransaction())
                geoDb.endTransaction();
            //I'm not sure if this will cause problems...
            if (contextRef != null)
                contextRef.get().deleteDatabase(new File(path).getName());
        }
        return success;
    }

    /**
     * False for empty ids, for ids carrying "(?)" and for countries whose reliable column is not 1
     * or that have no row.
     */
    public boolean isReliable(String countryId) throws GeoException {
        return !TextUtils.isEmpty(countryId) && !countryId.equals("(?)") && !countryId.contains("(?)") && "1".equals(querySingleValue("SELECT reliable FROM country WHERE _id=?", new String[]{countryId}, null));
    }

    /**
     * Gets the name of the country that corresponds to the code given
     *
     * @param countryId The code corresponding to the country
     * @return The name of the country, null if there is a null string, and the id itself if the id has a question mark
     * @throws GeoException
     */
    public synchronized String getCountryName(String countryId) throws GeoException {
        // Null or empty ids and the bare "(?)" give null. An id carrying "(?)" is returned as is,
        // without a query.
        String result = countryId;
        if (TextUtils.isEmpty(result) || countryId.equals("(?)")) {
            result = null;
        } else if (!countryId.contains("(?)")) {
            result = querySingleValue("SELECT name FROM country WHERE _id=?", new String[]{countryId}, null);
        }
        return result;
    }

    /**
     * Gets the name of the state that corresponds to the code given
     *
     * @param stateId The id corresponding to the state
     * @return The name of the state
     * @throws GeoException
     */
    public synchronized String getStateName(String stateId) throws GeoException {
        // Same rules as getCountryName.
        String result = stateId;
        if (TextUtils.isEmpty(result) || stateId.equals("(?)")) {
            result = null;
        } else if (!stateId.contains("(?)")) {
            result = querySingleValue("SELECT name FROM state WHERE _id=?", new String[]{stateId}, null);
        }
        return result;

    }


    /**
     * Gets the name of the county that corresponds to the code given
     *
     * @param countyId The id corresponding to the county
     * @return The name of the county
     * @throws GeoException
     */
    public synchronized String getCountyName(String countyId) throws GeoException {
        // Same rules as getCountryName.
        String result = countyId;
        if (TextUtils.isEmpty(result) || countyId.equals("(?)")) {
            result = null;
        } else if (!countyId.contains("(?)")) {
            result = querySingleValue("SELECT name FROM county WHERE _id=?", new String[]{countyId}, null);
        }
        return result;
    }

    /**
     * Gets the dxcc for the state
     *
     * @param stateId The state
     * @return the dxcc
     * @throws GeoException
     */
    public synchronized int getStateDxcc(String stateId) throws GeoException {
        String result = stateId;
        // 0 when the id is null, when no state matches, or when the value does not parse as an
        // integer.
        int dxcc = 0;
        if (result != null) {
            result = querySingleValue("SELECT dxcc FROM state WHERE _id=?", new String[]{stateId}, null);
            try {
                dxcc = Integer.parseInt(result);
            } catch (IllegalArgumentException | NullPointerException ignored) {
            }
        }
        return dxcc;
    }

    /**
     * Gets the dxcc for the country
     *
     * @param countryId The country
     * @return the dxcc
     * @throws GeoException
     */
    public synchronized int getCountryDxcc(String countryId) throws GeoException {
        String result = countryId;
        // 0 when the id is null, when no country matches, or when the value does not parse as an
        // integer.
        int dxcc = 0;
        if (result != null) {
            result = querySingleValue("SELECT defaultDxcc FROM country WHERE _id=?", new String[]{countryId}, null);
            try {
                dxcc = Integer.parseInt(result);
            } catch (IllegalArgumentException | NullPointerException ignored) {
            }
        }
        return dxcc;
    }


    /**
     * Gets the name of the continent for the country
     *
     * @param countryId the country
     * @return the continent
     * @throws GeoException
     */
    public synchronized String getContinentName(String countryId) throws GeoException {
        String result = countryId;
        if (result != null) {
            // Null when the country's continent has no row in continents, because the inner join
            // drops the country row.
            result = querySingleValue("SELECT continents.name FROM country INNER JOIN continents ON continents._id = country.continent WHERE country._id=?", new String[]{countryId}, null);

        }
        return result;
    }

    /**
     * Gets the id of the continent for the country
     *
     * @param countryId the country
     * @return the id of the continent
     * @throws GeoException
     */
    public synchronized String getContinentId(String countryId) throws GeoException {
        String result = countryId;
        if (result != null) {
            result = querySingleValue("SELECT continents._id FROM country INNER JOIN continents ON continents._id = country.continent WHERE country._id=?", new String[]{countryId}, null);

        }

        return result;
    }

    /**
     * Gets the sub dxcc for the state
     *
     * @param stateId The state
     * @return the sub dxcc
     * @throws GeoException
     */
    public String getStateSubDxcc(String stateId) throws GeoException {
        String result = stateId;
        if (result != null) {
            result = querySingleValue("SELECT subDxcc FROM state WHERE _id=?", new String[]{stateId}, null);

        }
        return result;
    }

    /**
     * Gets the country code of the state that corresponds to the id given
     *
     * @param state The id corresponding to the state
     * @return The country code of the state, empty string if fails
     * @throws GeoException
     */
    public String getStateCountryCode(String state) throws GeoException {
        return querySingleValue("SELECT countryCode FROM state WHERE _id=?", new String[]{state}, "");
    }

    /**
     * Gets Gabbi info for the given state
     *
     * @param state The state to get info for
     * @return The gabbi info
     */
    public Pair<String, Integer> getGabbiInfo(String state) {
        // ("", 0) when the state has no row. Extra rows are not rejected here; the last one wins.
        Pair<String, Integer> results = new Pair<>("", 0);
        Cursor cursor = null;
        try {
            lock.readLock().lockInterruptibly();
            SQLiteDatabase geoDb = getReadableDatabase();
            cursor = geoDb.rawQuery("SELECT GabbiName,GabbiCode FROM state WHERE _id=?", new String[]{state});
            while (cursor.moveToNext()) {
                results = new Pair<>(cursor.getString(0), cursor.getInt(1));
            }

        } catch (InterruptedException | IllegalArgumentException ignored) {
        } finally {
            lock.readLock().unlock();
            if (cursor != null)
                cursor.close();
        }
        return results;
    }


    /**
     * Gets the cq zone for the state
     *
     * @param stateId The state id to get the zone for
     * @return The cq zone
     * @throws GeoException
     */
    public int getStateCqZone(String stateId) throws GeoException {
        int cqZone = 0;
        try {
            // "0" is the fallback when no row matches. A NULL or non-numeric cqZone makes parseInt
            // throw NumberFormatException, which also gives 0.
            cqZone = Integer.parseInt(querySingleValue("SELECT cqZone FROM state WHERE _id=?", new String[]{stateId}, "0"));
        } catch (NumberFormatException ignored) {

        }
        return cqZone;
    }

    public Product.ProductKind getCountryProductType(String countryId) {
        // Null when countryId is null or no row matches, and the last row wins when there are
        // several. A productId that names no ProductKind constant makes valueOf throw
        // IllegalArgumentException to the caller.
        Product.ProductKind result = null;
        if (countryId != null) {
            Cursor cursor = null;
            try {
                lock.readLock().lockInterruptibly();
                SQLiteDatabase geoDb = getReadableDatabase();
                cursor = geoDb.rawQuery("SELECT productId FROM ProductId WHERE countryId=?", new String[]{countryId});

                while (cursor.moveToNext()) {
                    result = Product.ProductKind.valueOf(cursor.getString(0));
                }

            } catch (InterruptedException ignored) {
            } finally {
                lock.readLock().unlock();
                if (cursor != null)
                    cursor.close();
            }

        }
        return result;
    }

    public String getCountyNominatimName(String country) throws GeoException {
        // Falls back to the generic word "county", and getStateNominatimName falls back to
        // "state", when the country has no row.
        return querySingleValue("SELECT NominatimCountyName FROM country WHERE _id=?", new String[]{country}, "county");
    }

    public String getStateNominatimName(String country) throws GeoException {
        return querySingleValue("SELECT NominatimStateName FROM country WHERE _id=?", new String[]{country}, "state");
    }

    public String getCountyStateCode(String county) throws GeoException {
        // Empty string when no county matches.
        return querySingleValue("SELECT stateCode FROM county WHERE _id=?", new String[]{county}, "");
    }

    public String getCountyCountryCode(String county) throws GeoException {
        return querySingleValue("SELECT countryCode FROM county WHERE _id=?", new String[]{county}, "");
    }


    /*
     * These are the different types of fully implemented naming databases. Direct does not use a database
     */
    public enum NameSource {
        /**
         * Direct means the caller already holds the id, so lookups return it unchanged. Database
         * matches on the plain name column.
         */
        GM, GN, MQ, Direct, Database
    }


}
