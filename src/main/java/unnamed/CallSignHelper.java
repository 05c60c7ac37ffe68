/*
 * Validates amateur call signs with regular expressions, falling back to a call sign database
 * lookup, and resolves call signs to location data and DXCC names. A single shared instance keeps
 * the Context it was first created with and fetches the database singletons on demand.
 * isValidCallSign splits a call sign on '/' or '-' and needs at least one piece to pass the quick
 * pattern check. createAutoCompleteAdapter connects a cursor adapter to database searches.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.FilterQueryProvider;

import java.util.Arrays;

/**
 * A class for validating call signs and providing autocompletion and lookups.
 *
 */
public class CallSignHelper {
	private CallSignDatabase callSignDatabase;
	private CtyDatDatabase geoLookup;
	private DxccNameDatabase countryLookup;
	private Context context;
	private static CallSignHelper instance = null;

	private CallSignHelper(Context ctx) {
		this.context = ctx;
	}
	
	/**
	 * Creates the instance lazily on the first call. Later calls return that instance and ignore
	 * their context argument.
	 */
	public static CallSignHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CallSignHelper(context);
		}
		return instance;
	}

	/**
	 * In quick mode a piece matches "optional digit, 1–2 letters, 1–4 digits, 1–3 letters". For
	 * example "W1AW" matches. "K1ABCD" fails because it has four trailing letters, so it falls
	 * through to callSignDatabase.exists. The non-quick pattern allows up to 5 digits and 8
	 * letters and never consults the database.
	 */
	private boolean matchesCallSignPattern(String prefix, boolean quick) {
		boolean matches;
		if (!quick) {
			matches = prefix.matches("\\d?[a-zA-Z]{1,2}\\d{1,5}[a-zA-Z]{1,8}");
		} else if (prefix.matches("\\d?[a-zA-Z]{1,2}\\d{1,4}[a-zA-Z]{1,3}")) {
			matches = true;

		} else {
			callSignDatabase = CallSignDatabase.getInstance(context);
			matches = callSignDatabase.exists(prefix);
		}
		return matches;

	}

	/**
	 * Recursively checks each element with isPartAccepted, copying the tail each step. An empty
	 * array counts as valid, and null slots are passed through unchanged.
	 */
	private boolean isValidParts(String[] parts) {
		if (parts.length == 0) {
			return true;
		}
		return isPartAccepted(parts[0])
				&& isValidParts(Arrays.copyOfRange(parts, 1, parts.length));
	}

	/**
	 * Stops at the first piece that passes the quick check, which may involve a database lookup.
	 */
	private boolean hasValidPart(String parts[]) {
		boolean rslt = false;
		for (String part : parts) {
			if (isValidPart(part)) {
				rslt = true;
				break;
			}
		}
		return rslt;
	}

	private boolean isPartAccepted(String part) {
		return true;
	}

	private boolean isValidPart(String part) {
		return matchesCallSignPattern(part, true);
	}

	public CtyDatDatabase.CallInfo lookupGeo(String callsign) {
		geoLookup = CtyDatDatabase.getInstance(context);
		return geoLookup.lookupCall(callsign);
	}

	/**
	 * The adapter starts with the cursor of all call signs. Each filter request turns a null
	 * constraint into "" before searchCallsigns. The filter uses the helper's stored context, not
	 * this method's argument.
	 */
	public CursorAdapter createAutoCompleteAdapter(Context context) {
		callSignDatabase = CallSignDatabase.getInstance(context);
		geoLookup = CtyDatDatabase.getInstance(context);
		countryLookup = DxccNameDatabase.getInstance(context);
		CallSignCursorAdapter adapter = new CallSignCursorAdapter(context,
				callSignDatabase.queryCallsigns(), 0);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				callSignDatabase = CallSignDatabase.getInstance(CallSignHelper.this.context);
				String text;
				if (constraint == null) {
					text = "";
				} else {
					text = constraint.toString();
				}
				Cursor filterResults = callSignDatabase
						.searchCallsigns(text);
				return filterResults;
			}
		});
		return adapter;
	}

	/**
	 * Input of two characters or fewer is rejected at once. "///" splits to an empty array and is
	 * rejected too. Worked case: "W1AW/P" gives ["W1AW","P"]. "P" is shorter, so sorted[0]="P".
	 * "W1AW" satisfies hasValidPart, so the result is true.
	 */
	public boolean isValidCallSign(String callSignStr) {
		if (callSignStr.length() <= 2) {
			return false;
		}

		String[] parts = callSignStr.split("[\\/-]");
		if (parts.length == 0) {
			return false;
		}
		// Slot 0 takes the shorter of the first two pieces and slot 1 the third piece. Unfilled
		// slots stay null.
		String[] sorted = new String[2];
		if (parts.length > 2) {
			sorted[1] = parts[2];
		}

		if (parts.length == 1) {
			// no-op
		} else if (parts[0].length() > parts[1].length()) {
			sorted[0] = parts[1];
		} else {
			sorted[0] = parts[0];
		}

		if (!hasValidPart(parts) || !isValidParts(sorted)) {
			return false;
		}

		return true;
	}

	/**
	 * Chains the geo lookup into a DXCC name lookup and lets exceptions propagate.
	 * CallSignTextWatcher catches IllegalArgumentException around this call.
	 */
	public String getLocationName(String callSign) {
		countryLookup = DxccNameDatabase.getInstance(context);
		CtyDatDatabase.CallInfo callInfo = lookupGeo(callSign);
		String dxccName = countryLookup.getDxccName(callInfo.dxcc);
		return dxccName;
	}
}
