/*
 * Maps ADIF DXCC entity numbers to a prefix, a full name and a short name, using a bundled SQLite
 * database opened through a lazily created singleton. Each getter queries dxccNumbers by the adif
 * column and reads one column of the first row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DxccNameDatabase extends SQLiteAssetHelper {
	private static final String databaseName = "prefix";
	private static final int databaseVersion = 3;
	private static DxccNameDatabase instance = null;
	public static DxccNameDatabase getInstance(Context context) {
		if (instance == null)
			instance = new DxccNameDatabase(context);
		return instance;
	}
	private DxccNameDatabase(Context context) {
		super(context, databaseName, null, databaseVersion);
		// Tells the asset helper to replace the local copy with the bundled database when
		// upgrading to this version, rather than migrating it.
		setForcedUpgrade(databaseVersion);
	}
	
	public String getDxccPrefix(int dxccNumber) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(
					"SELECT dxcc FROM dxccNumbers WHERE adif=?",
					new String[] { "" + dxccNumber });
			// With no matching row, the number itself is returned as text; for example 999 gives
			// "999", while 0 gives an empty string.
			if (cursor.getCount() == 0) {
				if (dxccNumber == 0)
					return "";
				return "" + dxccNumber;
			}
			// If the adif value has several rows, only the first is read.
			cursor.moveToNext();
			return cursor.getString(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	public String getDxccName(int dxccNumber) {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			// Same lookup as getDxccPrefix, with the same fallback for unknown numbers, but reads
			// the name column.
			cursor = db.rawQuery("SELECT name FROM dxccNumbers WHERE adif=?", new String[] { "" + dxccNumber });
			if (cursor.getCount() == 0) {
				if (dxccNumber == 0)
					return "";
				return "" + dxccNumber;
			}
			cursor.moveToNext();
			String dxccName = cursor.getString(0);
			cursor.close();
			return dxccName;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public String getDxccShortName(int dxccNumber) {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			// Reads the shortname column with the same fallback rules as the other two getters.
			cursor = db.rawQuery("SELECT shortname FROM dxccNumbers WHERE adif=?", new String[] { "" + dxccNumber });
			if (cursor.getCount() == 0) {
				if (dxccNumber == 0)
					return "";
				return "" + dxccNumber;
			}
			cursor.moveToNext();
			String shortname = cursor.getString(0);
			cursor.close();
			return shortname;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
