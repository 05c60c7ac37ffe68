/*
 * Looks up an amateur callsign's DXCC entity, ITU zone and CQ zone in a bundled SQLite database,
 * opened through a lazily created singleton. lookupCall first tries a stored exact-call match.
 * Failing that, it splits compound calls and hands a chosen piece or the whole call to
 * lookupPrefix, which trims the string from the right until a stored prefix matches. buildCallInfo
 * then fills any zero zone from the entity's defaults.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class CtyDatDatabase extends SQLiteAssetHelper {
	private final static String databaseName = "ctyDat";
	private final static int databaseVersion = 4;
	private static CtyDatDatabase instance = null;
	public static class CallInfo {
		public int itu, cq, dxcc;
		public CallInfo(int dxcc, int itu, int cq) {
			this.dxcc = dxcc;
			this.itu = itu;
			this.cq = cq;
		}
		public String toString() {
			return "(itu=" + itu + ",cq=" + cq + ",dxcc=" + dxcc + ")";
		}
	}
	/**
	 * A zero itu or cq means the matched row left that zone unset. It is taken from the entity's
	 * dxccData row, and an entity with no such row throws.
	 */
	private CallInfo buildCallInfo(int dxcc, int itu, int cq) {
		Cursor cursor = null;
		try {
			if (itu == 0 || cq == 0) {
				cursor = getReadableDatabase().rawQuery(
						"SELECT itu,cq FROM dxccData WHERE dxcc=?", 
						new String[] {""+dxcc});
				if (cursor.moveToNext() == false)
					throw new IllegalArgumentException("Can't populate for dxcc " + dxcc);
				if (itu == 0)
					itu = cursor.getInt(0);
				if (cq == 0)
					cq = cursor.getInt(1);
			}
			return new CallInfo(dxcc, itu, cq);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	public static CtyDatDatabase getInstance(Context context) {
		if (instance == null)
			instance = new CtyDatDatabase(context);
		return instance;
	}
	private CtyDatDatabase(Context context) {
		super(context, databaseName, null, databaseVersion);
		setForcedUpgrade(databaseVersion);
	}
	/**
	 * Tests whether a piece looks like a complete call: an optional digit, one or two letters,
	 * digits, then letters. "W1AW" matches; "DL" and "P" do not.
	 */
	private static boolean matchesCallPattern(String callsign, boolean isPrefix) {
		if (!isPrefix)
			return callsign.matches("\\d?[a-zA-Z]{1,2}\\d{1,5}[a-zA-Z]{1,8}"); 
		else
			return callsign.matches("\\d?[a-zA-Z]{1,2}\\d{1,4}[a-zA-Z]{1,3}");
	}
	public CallInfo lookupCall(String callsign) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// Whole-call overrides are stored with a leading '=', so this query never hits a plain
			// prefix row.
			cursor = db.rawQuery("SELECT dxcc,itu,cq FROM callData WHERE call=? COLLATE NOCASE", new String[] {"="+callsign});
			if (cursor.moveToNext() == true)
				return buildCallInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
			String[] pieces = callsign.split("[\\/-]");
			// A call made only of separators, such as "/", splits into no pieces; the empty string
			// splits into one empty piece, hence both checks.
			if (pieces.length == 0 || callsign.equals(""))
				throw new IllegalArgumentException("Can't find a blank call.");
			if (pieces.length == 1)
				return lookupPrefix(callsign);
			// For "DL/W1AW", "DL" fails the call pattern and is longer than one character, so
			// lookupPrefix("DL") decides the result.
			for (String piece : pieces) {
				try {
					// An exception from one piece is swallowed, so the next piece or the whole
					// call is tried instead.
					if (!matchesCallPattern(piece, false) && piece.length() > 1)
						return lookupPrefix(piece);
				} catch (IllegalArgumentException e) {}
			}
			return lookupPrefix(callsign);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	// Shortens the call one character at a time until a known prefix matches.
	public CallInfo lookupPrefix(String callsign) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		String prefix = callsign;
		try {
			while (prefix.length() > 0) {
				cursor = db.rawQuery("SELECT dxcc,itu,cq FROM callData WHERE call=? COLLATE NOCASE", new String[] {prefix});
				if (cursor.moveToNext() == true)
					return buildCallInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
				prefix = prefix.substring(0, prefix.length() - 1);
				// Each cursor is closed before the next query, because finally closes only the
				// last one.
				cursor.close();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Reached when no prefix matched, down to a single character, or when the callsign was
		// empty.
		throw new IllegalArgumentException("Invalid Call sign " + callsign + " found.");
	}
	/**
	 * Uses only prefix rows and skips lookupCall's exact-call overrides.
	 */
	public int getCqZone(String callsign) {
		return lookupPrefix(callsign).cq;
	}
}
