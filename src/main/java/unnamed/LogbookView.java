/*
 * Shows logbook rows in a ListView under a header row whose cells pick the sort column and
 * direction. setupLog starts a LoadCursorTask that queries LogDatabase off the UI thread,
 * appending NUMBER when it is not shown. On the UI thread the task then installs the columns and
 * cursor, replacing the adapter when the shown column count changes, and refreshes the header.
 * Each bound row hands its raw cell strings to a FormatCellsTask, which converts times, dates,
 * codes, frequencies and callsigns in the background and publishes each cell with an optional
 * error. The time zone and frequency units come from the default shared preferences, and a change
 * to either reloads the log.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the logbook as a table with a sortable header row.
 */
public class LogbookView
		extends LinearLayout
		implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
	LinearLayout headerRow;
	private FrameLayout headerContainer;

	private ListView listView;
	Context context;
	Broker broker;
	LogDatabase logbook;
	DateFormat timeFormat;
	DateFormat dateFormat;
	int[] positions;
	/**
	 * Divisor applied to stored frequencies for display, from FrequencyValidator.getUnitFactor for
	 * the frequency_units preference.
	 */
	private double frequencyUnits;
	private TimeZone timeZone;
	/**
	 * Together with sortAscending false, the log is ordered by NUMBER descending until a header
	 * cell is clicked.
	 */
	LogDatabase.Column sortColumn = LogDatabase.Column.NUMBER;
	boolean sortAscending = false;
	/**
	 * False when NUMBER was appended only for the query. Adapters then give rows one fewer cell
	 * than the cursor has columns, leaving that trailing column unshown.
	 */
	private boolean numberColumnPresent;
	LogCursorAdapter adapter = null;
	/**
	 * Shown columns in query order. Index i is both header child i and cursor column i.
	 */
	LogDatabase.Column[] columns;

	public LogbookView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Each title resource is an array of variants indexed by getSizeIndex: 0 for wide columns, 1
	 * for medium, 2 for the narrowest. Calling it also resets timeFormat and dateFormat through
	 * getSizeIndex.
	 */
	private CharSequence getColumnTitle(LogDatabase.Column column, Resources r) {
		int sizeIndex = getSizeIndex();
		String[] res = null;
		switch (column) {
			case BAND:
				res = r.getStringArray(R.array.logbook_band);
				break;
			case CALL:        res = r.getStringArray(R.array.logbook_call);
				break;
			case COUNTRY:    res = r.getStringArray(R.array.logbook_country);
				break;
			case COUNTY:    res = r.getStringArray(R.array.logbook_county);
				break;
			case DATE:        res = r.getStringArray(R.array.logbook_date);
				break;
			case FREQUENCY: res = r.getStringArray(R.array.logbook_frequency);
				break;
			case GRID:        res = r.getStringArray(R.array.logbook_grid);
				break;
			case LAT:
				res = r.getStringArray(R.array.logbook_lat);
				break;
			case LNG:
				res = r.getStringArray(R.array.logbook_lng);
				break;
			case MODE:
				res = r.getStringArray(R.array.logbook_mode);
				break;
			case NUMBER:
				res = r.getStringArray(R.array.logbook_number);
				break;
			case OTHER:        res = r.getStringArray(R.array.logbook_other);
				break;
			case STATE:        res = r.getStringArray(R.array.logbook_state);
				break;
			case TIME:        res = r.getStringArray(R.array.logbook_time);
				break;
			case CALLDXCC:
				res = r.getStringArray(R.array.logbook_call_dxcc);
				break;
			case CALLCOUNTRY:
				res = r.getStringArray(R.array.logbook_call_country);
				break;
			case CALLSHORTCOUNTRY:
				res = r.getStringArray(R.array.logbook_call_short_country);
				break;
		}
        return res == null ? null : res[sizeIndex];
	}

	public void refresh() {

	}

	/**
	 * Rebuilds the column header row.
	 */
	private void refreshHeader() {
		// Returns until a load has set columns. Header cells are recreated only when their count
		// differs from columns.length; otherwise the existing cells are just retitled so the sort
		// marker moves.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (columns == null) return;

		if (headerRow == null) {
			headerRow = (LinearLayout) inflater.inflate(R.layout.log_table_row, headerContainer, false);
			headerContainer.addView(headerRow);
		}
		if (headerRow.getChildCount() != columns.length) {
			for (int i = headerRow.getChildCount() - 1; i >= 0; i--) {
				headerRow.removeView(headerRow.getChildAt(i));
			}

			int n = 0;
			for (final LogDatabase.Column ignored : columns) {
				TextView tv = (TextView) inflater.inflate(R.layout.log_text_view, headerRow, false);
				tv.setOnClickListener(this);
				headerRow.addView(tv);
				n++;
			}
			// Weight sum equals the cell count, the same rule bindView applies to each data row.
			headerRow.setWeightSum(n);
		}

		Resources res = context.getResources();
		int n = 0;
		for (LogDatabase.Column column : columns) {
			final TextView tv = (TextView) headerRow.getChildAt(n);
			tv.setTextAppearance(context, R.style.logHeaderText);
			String suffix = "";
			// The sort column's title gets a down triangle when descending and an up triangle when
			// ascending; queryLog sorts descending when sortAscending is false.
			if (column == sortColumn) {
				if (!sortAscending) {
					suffix = "\u25bc";
				} else {
					suffix = "\u25b2";
				}
			}
			tv.setText(getColumnTitle(column, res) + suffix);
			n++;
		}

	}

	private void setColumns(LogDatabase.Column[] columns) {
		if (! Arrays.equals(this.columns, columns)) {
			this.columns = columns;
		}
	}

	/**
	 * Converts view width from px to dp and divides it by the column count. For example, 1080 px
	 * at density 3.0 with 4 columns gives 90 dp, so index 1 with HH:mm:ss and MM/dd/yy. Above 100
	 * dp gives 0 with the long formats, above 60 gives 1 with short HH:mm and MM/dd, and 60 or
	 * less, including zero columns, gives 2.
	 */
	private int getSizeIndex() {
		// Get the width in DP
		float width = 0.0F;
		int out = 1;
		if (this.columns.length > 0) {
			width = getWidth() / context.getResources().getDisplayMetrics().density / this.columns.length;
		}
		if (width > 100.0F) {
			timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
			timeFormat.setTimeZone(timeZone);
			dateFormat.setTimeZone(timeZone);
			out = 0;
		} else if (width > 75.0F) {
			timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
			dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
			timeFormat.setTimeZone(timeZone);
			dateFormat.setTimeZone(timeZone);
		} else if (width > 60.0F) {
			timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
			dateFormat = new SimpleDateFormat("MM/dd", Locale.US);
			timeFormat.setTimeZone(timeZone);
			dateFormat.setTimeZone(timeZone);
		} else {
			timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
			dateFormat = new SimpleDateFormat("MM/dd", Locale.US);
			timeFormat.setTimeZone(timeZone);
			dateFormat.setTimeZone(timeZone);
			out = 2;
		}
		return out;
	}

	/**
	 * "DEFAULT" selects the device time zone, and any other id goes to TimeZone.getTimeZone, with
	 * UTC when the preference is unset. An id that TimeZone does not know yields GMT.
	 */
	protected void init(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater.from(context).inflate(R.layout.log_view, this, true);

		listView = (ListView) findViewById(android.R.id.list);
		headerContainer = (FrameLayout) findViewById(R.id.header);

		broker = Broker.getInstance();
		logbook = broker.getLogDatabase();
		this.context = context;
		listView.setFastScrollEnabled(true);
		this.setBackgroundColor(context.getResources().getColor(R.color.logBackground));
		timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
		String timeZoneId = preferences.getString("logbook_timezone", "UTC");
		timeZone = TimeZone.getDefault();
		if (!timeZoneId.equals("DEFAULT")) {
			timeZone = TimeZone.getTimeZone(timeZoneId);
		}
		timeFormat.setTimeZone(timeZone);
		dateFormat.setTimeZone(timeZone);
		preferences.registerOnSharedPreferenceChangeListener(this);
		frequencyUnits = FrequencyValidator.getUnitFactor(preferences.getString("frequency_units", this.context.getString(R.string.pref_frequency_units_default)));
	}

	/**
	 * Reloads the log with the given columns.
	 *
	 * @param cols
	 */
	public void setLogColumns(LogDatabase.Column[] cols) {
		setupLog(cols);
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * One raw cell value with its target view and column, handed from bindView to FormatCellsTask.
	 */
	static class CellData {
		public TextView view;
		public LogDatabase.Column column;
		public String value;

		public CellData(TextView v, LogDatabase.Column col, String val) {
			view = v;
			column = col;
			value = val;
		}
	}

	/**
	 * Formatted text and an optional error message for one cell, published from the worker thread.
	 */
	static class CellUpdate {
		public TextView view;
		public String text;
		public String error;

		CellUpdate(TextView v, String t, String err) {
			text = t;
			view = v;
			error = err;
		}
	}

	/**
	 * Move the fancy calculation work to the background.
	 */
	public class FormatCellsTask extends AsyncTask<CellData, CellUpdate, Void> {

		/**
		 * Runs on the worker thread. TIME and DATE parse the value as epoch milliseconds. STATE,
		 * COUNTRY and COUNTY map codes to names. A FREQUENCY is divided by frequencyUnits, so
		 * 14074000 with a factor of 1000000 shows 14.074, and gets an error if getBand rejects it.
		 * MODE keeps its text but is flagged when not in pref_modes. The CALL* columns look up the
		 * callsign's DXCC entity and show "" when the lookup fails.
		 */
		protected Void formatCells(CellData... in) {
			GeoNamesDatabase geo = GeoNamesDatabase.getInstance(LogbookView.this.context);
			DxccNameDatabase dxccNames = DxccNameDatabase.getInstance(LogbookView.this.context);
			CtyDatDatabase callsign = CtyDatDatabase.getInstance(LogbookView.this.context);
			String[] modes = LogbookView.this.context.getResources().getStringArray(R.array.pref_modes);

			ArrayList<String> modeList = new ArrayList<String>();
			Collections.addAll(modeList, modes);

			for (CellData celldata : in) {
				TextView tv = celldata.view;
				LogDatabase.Column column = celldata.column;
				String value = celldata.value;
				String error = null;
				try {
					if (column == LogDatabase.Column.TIME) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(Long.parseLong(value));
						value = timeFormat.format(c.getTime());
					} else if (column == LogDatabase.Column.DATE) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(Long.parseLong(value));
						value = dateFormat.format(c.getTime());
					} else if (column == LogDatabase.Column.STATE) {
						value = geo.getStateName(value);
					} else if (column == LogDatabase.Column.COUNTRY) {
						value = geo.getCountryName(value);
					} else if (column == LogDatabase.Column.COUNTY) {
						value = geo.getCountyName(value);
					} else if (column == LogDatabase.Column.FREQUENCY) {
						double conv = Double.parseDouble(value);
						value = Double.toString(conv / frequencyUnits);
						try {
							FrequencyValidator.getBand(conv);
						} catch (IllegalArgumentException e) {
							error = context.getString(R.string.invalid_amateur_frequency);
						}
					} else if (column == LogDatabase.Column.BAND) {
						double conv = Double.parseDouble(value);
						try {
							FrequencyValidator.Band band = FrequencyValidator.getBand(conv);
							value = FrequencyValidator.getBandName(band);
						} catch (IllegalArgumentException e) {
							value = context.getString(R.string.band_unknown);
							error = context.getString(R.string.invalid_amateur_band);
						}
					} else if (column == LogDatabase.Column.MODE) {
						if (! modeList.contains(value)) {
							error = context.getString(R.string.invalid_mode);
						}
					} else if (column == LogDatabase.Column.CALLDXCC) {
						try {
							value = dxccNames.getDxccPrefix(callsign.lookupCall(value).dxcc);
						} catch (CursorIndexOutOfBoundsException ex) {
							value = "";
						} catch (IllegalArgumentException ex) {
							value = "";
						}
					} else if (column == LogDatabase.Column.CALLCOUNTRY) {
						try {
							value = dxccNames.getDxccName(callsign.lookupCall(value).dxcc);
						} catch (CursorIndexOutOfBoundsException ex) {
							value = "";
						} catch (IllegalArgumentException ex) {
							value = "";
						}
					} else if (column == LogDatabase.Column.CALLSHORTCOUNTRY) {
						try {
							value = dxccNames.getDxccShortName(callsign.lookupCall(value).dxcc);
						} catch (CursorIndexOutOfBoundsException ex) {
							value = "";
						} catch (IllegalArgumentException ex) {
							value = "";
						}
					} else if (value.equals("")) {
						// An empty value becomes a single space, which applies only to columns
						// without their own branch.
						value = " ";
					}
				} catch (GeoException e) {
					// No need to handle this.
				}
				// Each cell is published as soon as it is done, so it is set on the UI thread
				// without waiting for the row. After a GeoException the unconverted value is
				// published.
				publishProgress(new CellUpdate(tv, value, error));

			}
			return null;
		}

		/**
		 * Uses only the first update, since publishProgress is given one at a time. A null error
		 * clears any error left on a reused TextView.
		 */
		protected void applyCell(CellUpdate... up) {
			TextView t = up[0].view;
			String text = up[0].text;
			String error = up[0].error;
			t.setText(text);
			t.setError(error);
		}

		@Override
		protected Void doInBackground(CellData... cellDatas) {
			return formatCells(cellDatas);
		}

		@Override
		protected void onProgressUpdate(CellUpdate... values) {
			applyCell(values);

		}
	}

	class LogCursorAdapter extends CursorAdapter {
		private LayoutInflater inflater = null;
		int columnCount = 0;

		public LogCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			this.mContext = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.log_table_row, parent, false);
			// NUMBER, when appended only for the query, is the last cursor column, so it gets no
			// cell here. columnCount is adapter-wide and rewritten by each newView.
			columnCount = cursor.getColumnCount();
			if (! numberColumnPresent) {
				columnCount--;
			}
			for (int i = 0; i < columnCount; ++i) {
				TextView tv = (TextView) inflater.inflate(R.layout.log_text_view, row, false);
				row.addView(tv);
			}
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			LinearLayout row = (LinearLayout) view;
			try {
				ArrayList<CellData> cells = new ArrayList<CellData>();

				// Cursor column i matches columns[i] because loadCursor queries the shown columns
				// in order and appends NUMBER after them.
				for (int i = 0; i < columnCount; ++i) {
					TextView tv = (TextView) row.getChildAt(i);
					final String v = cursor.getString(i);
					final LogDatabase.Column column = columns[i];
					cells.add(new CellData(tv, column, v));
				}
				// Each bind starts its own task, so formatting never blocks scrolling.
				new FormatCellsTask().execute(cells.toArray(new CellData[cells.size()]));
				row.setWeightSum(columnCount);
			} catch (StaleDataException ignored) {

			}

		}
	}

	@Override
	public void onClick(View v) {
		// The clicked child's index gives the column. Clicking the current sort column flips the
		// direction. Clicking another column makes it the sort column with the direction kept.
		// Either way the log is requeried.
		int i = headerRow.indexOfChild(v);
		LogDatabase.Column column = columns[i];
		if (column == sortColumn) {
			sortAscending = !sortAscending;
		}
		this.sortColumn = column;
		this.setupLog(columns);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		try {
			super.onLayout(changed, l, t, r, b);
			// Titles depend on the measured width, so the header is retitled after every layout.
			// An IllegalStateException from layout is swallowed.
			refreshHeader();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Note that when the time zone changes,
	 * we do not re-select the database.
	 *
	 * @param sharedPreferences Should be the default shared preferences.
	 * @param preference
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preference) {
		// Other keys are ignored. Both settings are reread whichever one changed, and the log is
		// reloaded with the same columns so every visible cell is formatted again.
		if (preference.equals("frequency_units") || preference.equals("logbook_timezone")) {
			String timeZoneId = sharedPreferences.getString("logbook_timezone", "UTC");
			timeZone = TimeZone.getDefault();
			if (!timeZoneId.equals("DEFAULT")) {
				timeZone = TimeZone.getTimeZone(timeZoneId);
			}
			timeFormat.setTimeZone(timeZone);
			dateFormat.setTimeZone(timeZone);
			frequencyUnits = FrequencyValidator.getUnitFactor(sharedPreferences.getString("frequency_units", context.getString(R.string.pref_frequency_units_default)));
			setLogColumns(columns);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setPosition(long id) {
		if (positions != null) {
			// -1 selects the last entry. A positive id selects the index holding that id, and does
			// nothing if the id is absent. A null array and other ids are ignored.
			if (id == - 1) {
				listView.setSelection(positions.length - 1);
			} else if (id > 0) {
				int i = 0;
				while ((i < positions.length) && (positions[i] != id)) {
					i++;
				}
				if ((i < positions.length) && (positions[i] == id)) {
					listView.setSelection(i);
				}
			}
		}
	}

	/**
	 * Sets up a log list asynchronously
	 *
	 * @param cols
	 */
	public void setupLog(LogDatabase.Column[] cols) {
		// Don't sort in the main thread--sort in the database thread.
		new LoadCursorTask().execute(cols);

	}

	/**
	 * Loads the log cursor in the background.
	 */
	public class LoadCursorTask extends AsyncTask<LogDatabase.Column[], Void, Cursor> {
		private LogDatabase.Column[] loadedColumns;
		private boolean loadedNumberColumn;

		protected Cursor loadCursor(LogDatabase.Column[]... in) {
			// The columns are kept in the task here, on the background thread, and handed to the
			// view in showCursor, on the UI thread, together with the cursor they belong to.
			loadedColumns = in[0];

			ArrayList<LogDatabase.Column> cols = new ArrayList<LogDatabase.Column>();
			Collections.addAll(cols, loadedColumns);
			// NUMBER is appended at the end when not shown, so queryLog can still return and sort
			// by it.
			loadedNumberColumn = true;

			// The NUMBER column is always queried, even when it is not shown
			if (! cols.contains(LogDatabase.Column.NUMBER)) {
				loadedNumberColumn = false;
				cols.add(LogDatabase.Column.NUMBER);
			}

			// The sort column and direction are read from the view here on the worker thread, so a
			// click made during an earlier load takes effect on the next load.
			return broker
					.getLogDatabase()
					.queryLog(
							cols.toArray(new LogDatabase.Column[cols.size()]),
							sortColumn,
							sortAscending
					);

		}

		protected void showCursor(Cursor cursor) {

			// A null or already closed cursor is dropped, and the list keeps showing the previous
			// cursor.
			if ((cursor == null) || cursor.isClosed()) {
				return;
			}

			// Columns and the NUMBER flag are applied only now, together with the cursor that
			// matches them.
			setColumns(loadedColumns);
			numberColumnPresent = loadedNumberColumn;
			try {

				try {
					// Rows keep their cells when the shown column count is unchanged. Otherwise a
					// new adapter is built so that rows are inflated again with the current column
					// count, and the old adapter's cursor is closed.
					if ((adapter.columnCount == columns.length)) {
						adapter.changeCursor(cursor);
					} else {
						adapter.changeCursor(null);
						adapter.notifyDataSetInvalidated();
						adapter = new LogCursorAdapter(context, cursor, 0);
						listView.setAdapter(adapter);
					}
					// refreshHeader runs after the adapter swap so the header shows the new
					// columns and sort marker.
					adapter.notifyDataSetChanged();
					refreshHeader();

				} catch (IllegalStateException ignored) {
				}
			} catch (StaleDataException ignored) {

			}

		}

		@Override
		protected Cursor doInBackground(LogDatabase.Column[]... columnses) {
			return loadCursor(columnses);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showCursor(cursor);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the query, so showCursor always finds an adapter. This
			// first adapter has columnCount 0, so the first load with any columns takes the
			// replace branch.
			if (adapter == null) {
				// Create an empty adapter
				adapter = new LogCursorAdapter(context, null, 0);
				listView.setAdapter(adapter);
			}
		}
	}

}
