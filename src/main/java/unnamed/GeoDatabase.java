/*
 * Maps a location to a country or county code with point-in-polygon queries, and merges county
 * boundaries from other database files into its own counties table. It is a lazily created
 * singleton over SpatialDatabaseHelper. Lookups and the county statistics run under the static
 * read lock. onUpgrade and accept take the write lock, so schema changes and merges don't
 * interleave with reads. Country lookups are gated on Broker's "general_upgrades" permission, and
 * county lookups take that permission as an argument.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.fenveto.hamfinder.Broker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jsqlite.Database;
import jsqlite.TableResult;

/**
 * Spatial database of country and county boundaries.
 */
public class GeoDatabase extends SpatialDatabaseHelper implements GeoDataListener {

	// Guards concurrent access to the database.
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static GeoDatabase instance = null;

	private static String DB_NAME="geoData";
	private static int DB_VERSION = 2;

	Broker broker = Broker.getInstance();

	/**
	 * The instance is created on the first call with the given context; later calls return it and
	 * ignore their context argument.
	 */
	static public GeoDatabase getInstance(Context c) {
		if (instance==null) {
			instance = new GeoDatabase(c);
		}
		return instance;
	}

	private GeoDatabase(Context c) {
		super(c,DB_NAME,null,DB_VERSION);
	}

	/**
	 * Returns the query's single first-column value. More than one row throws GeoException, and
	 * def is returned when no row matches or the one value is SQL NULL.
	 */
	private String querySingle(String query, String[] args, String def) throws GeoException {
		String[] r = queryColumn(query,args);
		if (r.length > 1) {
			throw new GeoException("Too many results found");
		} else if ((r.length == 1) && (r[0] != null)) {
			return r[0];
		} else {
			return def;
		}
	}

	/**
	 * Collects the first column of every result row. jsqlite errors are logged and rethrown
	 * wrapped in GeoException, and the read lock is released in finally on both paths.
	 */
	private synchronized String[] queryColumn(String query, String[] args) throws GeoException {
		ArrayList<String> out = new ArrayList<String>();
		try {
			this.lock.readLock().lock();
			Database db = openReadableDatabase();
			TableResult results = db.get_table(query, args);
			for (Object i : results.rows) {
				String[] row = (String[])i;
				out.add(row[0]);
			}
			return out.toArray(new String[out.size()]);
		} catch (jsqlite.Exception e) {
			Log.v("GDH", "exception", e);
			throw new GeoException(e);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Returns null without querying when the permission is missing.
	 * Within(makePoint(x,y),Geometry) tests the point against each country polygon, with longitude
	 * as x, so latitude 40.7 and longitude -74.0 are passed as {"-74.0","40.7"}. Overlapping
	 * matches make querySingle throw.
	 */
	public String findCountryCode(Location location) throws GeoException {
		if (!broker.isPermitted("general_upgrades")) return null;
		String country = null;
		// Coordinates are passed to the query as strings
		Double latitude = location.getLatitude();
		String longitude = "" + location.getLongitude();
		return querySingle("SELECT FIPS_CNTRY from world_country WHERE Within(makePoint(%q,%q),Geometry)", new String[]{longitude, "" + latitude}, country);
	}

	/**
	 * Same point-in-polygon lookup against the counties table, skipped with a null result when
	 * isPermitted is false.
	 */
	public String findCountyCode(Location location, boolean isPermitted) throws GeoException {
		String county = null;
		if (!isPermitted) return county;
		// Coordinates are passed to the query as strings
		Double latitude = location.getLatitude();
		String longitude = "" + location.getLongitude();
		return querySingle("SELECT CNTYIDFP from counties WHERE Within(makePoint(%q,%q),Geometry)", new String[]{longitude, "" + latitude}, county);
	}

	/**
	 * Returns label/count rows such as {"Downloaded Counties","3100"}. On a jsqlite error the
	 * stack trace is printed and an empty list is returned.
	 */
	public List<String[]> getDownloadedCountyStats()  {
		ArrayList<String[]> output = new ArrayList<String[]>();

		try {
			this.lock.readLock().lock();
			Database db = this.openDatabase();

			TableResult stats = db.get_table("SELECT 'Downloaded Counties',COUNT(*) FROM counties", new String[]{});
			for (Object i : stats.rows) {
				String[] row = (String[]) i;
				output.add(row);
			}
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		} finally {
			this.lock.readLock().unlock();
		}
		return output;
	}


	/**
	 * @param db an open database to be upgraded
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	@Override
	public void onUpgrade(Database db, int oldVersion, int newVersion) {
		TableResult tr = new TableResult();
		// Only an upgrade from version 1 does work. It moves usa_counties into a counties table
		// whose CNTYIDFP column is unique with REPLACE on conflict, then drops the old table. If a
		// step throws, the steps already done stay applied.
		switch(oldVersion) {
			case 1:
				try {
					lock.writeLock().lock();
					// Create a new counties table
					db.exec("CREATE TABLE counties(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, \"CNTYIDFP\" TEXT UNIQUE ON CONFLICT REPLACE, \"Geometry\" MULTIPOLYGON)", tr);

					// Bring in the data from the old table
					db.exec("INSERT OR REPLACE INTO counties(name,CNTYIDFP, Geometry) SELECT name,cntyidfp,geometry FROM usa_counties", tr);

					// At this point we want to get rid of the existing counties tables in the database
					db.exec("DROP TABLE usa_counties", tr);
					// VACUUM rebuilds the file so the pages freed by the dropped table are given
					// back.
					db.exec("VACUUM", tr);
				} catch (jsqlite.Exception e) {
					// Upgrade failures are ignored
				} finally {
					lock.writeLock().unlock();
				}
				break;
			default:
		}
	}

	@Override
	public boolean accept(String file) {
		// Returns true only if every statement after the initial detach succeeded. Errors go to
		// Broker's exception handler and leave the write lock released by finally.
		boolean success = false;
		try {
			lock.writeLock().lock();
			Database db = this.openDatabase();
			TableResult tr = new TableResult();
			// Drops a newDb left attached by a merge that failed.
			try {
				db.exec("DETACH DATABASE newDb", tr);
			} catch (jsqlite.Exception ignored) {
			}
			// jsqlite substitutes the file path for %q, the same formatted-exec form the lookup
			// queries use for coordinates.
			db.exec("ATTACH DATABASE \"%q\" AS newDb", tr, new String[]{file});
			// An incoming row whose CNTYIDFP already exists replaces the old row, through both
			// INSERT OR REPLACE and the column's ON CONFLICT REPLACE.
			db.exec("INSERT OR REPLACE INTO counties(name,cntyidfp,geometry) SELECT name,cntyidfp,geometry FROM newDb.counties",tr);
			db.exec("DETACH DATABASE newDb", tr);

			// Delete duplicate rows
			db.exec("DELETE FROM counties WHERE PK_UID  NOT IN (SELECT MAX(PK_UID) FROM counties GROUP BY CNTYIDFP);",tr);

			// The preceding delete keeps, for each CNTYIDFP, only the row with the largest PK_UID.
			// With AUTOINCREMENT that is the most recently inserted row. VACUUM then reclaims the
			// freed space.
			db.exec("VACUUM", tr);
			success = true;
		} catch (jsqlite.Exception e) {
			Broker.getInstance().handleException(e);
		} finally {
			lock.writeLock().unlock();
		}
		return success;
	}

	/**
	 * Applies the same Broker permission check as findCountryCode before the county lookup.
	 */
	public String findCountyCodeForLocation(Location location) throws GeoException {
		return this.findCountyCode(location, broker.isPermitted("general_upgrades"));
	}



}
