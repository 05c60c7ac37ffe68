package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.TableResult;

/**
 * Opens a shipped spatial database through jsqlite. On first open the file is copied from
 * assets/databases/&lt;name&gt; when it is not there yet; a stored version older than the one
 * asked for is passed to onUpgrade and then recorded.
 */
public class SpatialDatabaseHelper {
	private final Context context;
	private final String name;
	private final int version;
	private Database database;

	public SpatialDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.version = version;
	}

	/**
	 * Synchronized so that concurrent first calls cannot both copy the asset and open two
	 * connections; after the first success, the cached Database is returned unchanged.
	 */
	public synchronized Database openDatabase() throws jsqlite.Exception {
		if (database == null) {
			File file = context.getDatabasePath(name);
			if (!file.exists()) {
				copyFromAssets(file);
			}
			Database db = new Database();
			db.open(file.getPath(), Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
			TableResult stored = db.get_table("PRAGMA user_version", new String[]{});
			int oldVersion = Integer.parseInt(((String[]) stored.rows.get(0))[0]);
			// Only an older stored version triggers the hook; an equal or newer one is left alone.
			if (oldVersion < version) {
				onUpgrade(db, oldVersion, version);
				// The new version is written only after onUpgrade returns, so an exception thrown
				// from it leaves the old number in place for the next open.
				db.exec("PRAGMA user_version = " + version, null);
			}
			database = db;
		}
		return database;
	}

	public Database openReadableDatabase() throws jsqlite.Exception {
		return openDatabase();
	}

	public void onUpgrade(Database db, int oldVersion, int newVersion) {
	}

	private void copyFromAssets(File file) throws jsqlite.Exception {
		// The app's databases directory may not exist yet on a fresh install.
		file.getParentFile().mkdirs();
		try (InputStream in = context.getAssets().open("databases/" + name);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A partial copy is deleted, so the next open finds no file and tries the copy again
			// instead of opening a truncated database.
			file.delete();
			throw new jsqlite.Exception("Cannot copy database " + name + ": " + e.getMessage());
		}
	}
}
