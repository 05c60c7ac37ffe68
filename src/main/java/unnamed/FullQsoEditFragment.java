/*
 * Edits a QSO log entry in a dialog, adding date, time, location, grid and country/state/county
 * fields to QsoEntryFragment. loadQso copies a stored entry into the fragment arguments, and
 * restoreState later fills the views from them. collectEntry reads the views and stored location
 * values back into a LogEntry, which insertEntry or updateEntry log to analytics and write to
 * logDatabase. Date and time pickers report back through onDateSelected with ids 1001 and 1002.
 * Leaving a latitude or longitude field starts a background lookup that refills the location
 * fields.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Editor dialog for adding and editing QSOs.
 */
public class FullQsoEditFragment extends QsoEntryFragment implements DateListener {
    DatePickerFragment dateDialog;
    TimePickerFragment timeDialog;
    /**
     * The one instant both pickers edit. showDate is the only setter, which keeps it and both text
     * views in sync.
     */
    Date qsoDate;
    EditText countryView;
    EditText stateView;
    EditText countyView;
    EditText gridView;
    EditText numberView;
    EditText timeView;
    EditText dateView;
    EditText latView;
    EditText lngView;
    private FocusLocationListener focusListener;
    DateFormat timeFormat;
    DateFormat dateFormat;
    GeoNamesDatabase geoNames;
    /**
     * Location values stored in the entry, kept apart from the display names that geoNames
     * produces for the views.
     */
    private String countryName;
    private String stateName;
    private String countyName;


    /**
     * Both formats are pinned to US locale and UTC, so the time shown and edited doesn't depend on
     * the device zone. logDatabase is set here because loadQso needs it right after construction.
     */
    public FullQsoEditFragment() {
        logDatabase = Broker.getInstance().getLogDatabase();
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        geoNames = GeoNamesDatabase.getInstance(getActivity());
        focusListener = new FocusLocationListener();
    }

    /**
     * The entry is read from the database when the fragment is created, not when it is shown.
     */
    public static FullQsoEditFragment newInstance(long id) {
        FullQsoEditFragment fragment = new FullQsoEditFragment();
        fragment.loadQso(id);
        return fragment;
    }

    private void showDate(Date date) {
        qsoDate = date;
        timeView.setText(timeFormat.format(qsoDate));
        dateView.setText(dateFormat.format(qsoDate));
    }

    private void showDateMillis(long millis) {
        showDate(new Date(millis));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.full_edit;
    }

    /**
     * Latitude is assigned before longitude is parsed. If latitude parses but longitude doesn't,
     * the new latitude is kept while longitude keeps the value from super. qsoDate must already be
     * set, normally by restoreState.
     */
    @Override
    protected LogDatabase.LogEntry collectEntry() {
        LogDatabase.LogEntry logEntry = super.collectEntry();

        try {
            logEntry.lat = Float.parseFloat(latView.getText().toString());
            logEntry.lng = Float.parseFloat(lngView.getText().toString());
        } catch (NumberFormatException nfe) {
            // nop
        }
        logEntry.time = qsoDate.getTime();
        logEntry.gridSquare = gridView.getText().toString();
        logEntry.country = countryName;
        logEntry.state = stateName;
        logEntry.county = countyName;
        // Carries the loaded row's id so updateEntry targets that row.
        logEntry.id = entryId;
        return logEntry;
    }


    @Override
    public BaseDialogFragment.DialogBuilder buildDialog(BaseDialogFragment.DialogBuilder builder) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = createView(inflater, null, null);

        builder.setView(layout).setNegativeButton(getCancelLabel(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        ).setPositiveButton(getSaveLabel(),

                        new SaveClickListener()
                )
        ;
        return builder;
    }

    /**
     * Both pickers were seeded with qsoDate, so each returns a full Date and showDate refreshes
     * both fields. Clearing focus and the dialog reference lets the next tap open a fresh picker.
     */
    @Override
    public void onDateSelected(int id, Date date) {
        switch (id) {
            case 1001:
                showDate(date);
                dateDialog = null;
                dateView.clearFocus();
                break;
            case 1002:
                showDate(date);
                timeDialog = null;
                timeView.clearFocus();
                break;
            default:
                // no-op
        }
    }

    /**
     * Tagged "New_Full" so full-editor inserts can be told apart in analytics.
     */
    @Override
    protected boolean insertEntry(LogDatabase.LogEntry logEntry) {
        stationInfo.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("Log")
                .setLabel("New_Full")
                .build());
        return logDatabase.insertEntry(logEntry);
    }

    @Override
    public void onDateDismissed(int id, Date date) {

    }

    /**
     * Each field goes under the key restoreState reads back ("time", "grid", "country", "state",
     * "county", "lat", "lng", "id"). The whole entry is also stored as a Serializable under
     * "data". The float coordinates are widened to doubles.
     */
    public void loadQso(long id) {
        this.entryId = id;
        LogDatabase.LogEntry logEntry = logDatabase.getEntry(id);
        Bundle args = new Bundle();
        args.putString("callSign", logEntry.callSign);
        args.putDouble("freq", logEntry.frequency);
        args.putString("mode", logEntry.mode);
        args.putString("other", logEntry.notes);
        args.putString("grid", logEntry.gridSquare);
        args.putString("county", logEntry.county);
        args.putString("state", logEntry.state);
        args.putString("country", logEntry.country);
        args.putDouble("lat", logEntry.lat);
        args.putDouble("lng", logEntry.lng);
        args.putLong("time", logEntry.time);
        args.putLong("id", id);
        args.putSerializable("data", logEntry);
        setArguments(args);
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        countryView = (EditText) v.findViewById(R.id.country);
        stateView = (EditText) v.findViewById(R.id.state);
        countyView = (EditText) v.findViewById(R.id.county);
        gridView = (EditText) v.findViewById(R.id.grid);
        numberView = (EditText) v.findViewById(R.id.number);
        timeView = (EditText) v.findViewById(R.id.time);
        dateView = (EditText) v.findViewById(R.id.date);
        latView = (EditText) v.findViewById(R.id.lat);
        lngView = (EditText) v.findViewById(R.id.lng);
        // Captured once so both picker listeners open their dialogs in the activity's support
        // fragment manager.
        final FragmentManager host = getActivity().getSupportFragmentManager();
        dateView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // The date picker opens on the current qsoDate in
                                                            // the same UTC zone as dateFormat. Its result comes
                                                            // back under id 1001.
                                                            dateDialog = (DatePickerFragment)
                                                                    ((DatePickerFragment.DatePickerBuilder)
                                                                            DatePickerFragment.createBuilder(getActivity(), host)
                                                                                    .setDate(qsoDate)
                                                                                    .setTimeZone(dateFormat.getTimeZone())
                                                                                    .setTitle(R.string.dateOfQso)
                                                                                    .setPositiveText(getSaveLabel())
                                                                                    .setNegativeText(getCancelLabel())
                                                                                    .setListener(FullQsoEditFragment.this, 1001)
                                                                    )
                                                                    .show();
                                                        }
                                                    }

        );

        timeView.setOnClickListener(new View.OnClickListener()

                                    {
                                        @Override
                                        public void onClick(View v) {
                                            // The time picker uses a 24-hour clock and UTC,
                                            // matching timeFormat. Its result comes back under id
                                            // 1002.
                                            timeDialog = (TimePickerFragment)
                                                    ((DatePickerFragment.DatePickerBuilder)
                                                            TimePickerFragment.createTimeBuilder(getActivity(), host)
                                                                    .setDate(qsoDate)
                                                                    .setTimeZone(timeFormat.getTimeZone())
                                                                    .set24Hour(true)
                                                                    .setTitle(R.string.timeOfQso)
                                                                    .setPositiveText(android.R.string.ok)
                                                                    .setNegativeText(android.R.string.cancel)
                                                                    .setListener(FullQsoEditFragment.this, 1002))
                                            .show();
                                        }
                                    }

        );
        // One listener serves both fields, so a lookup starts when either field loses focus while
        // both hold numbers.
        latView.setOnFocusChangeListener(focusListener);
        lngView.setOnFocusChangeListener(focusListener);
    }

    /**
     * Tagged "Edit_Full", unlike inserts, to separate edits in analytics.
     */
    @Override
    protected boolean updateEntry(LogDatabase.LogEntry logEntry) {
        stationInfo.send(new AnalyticsEvent.EventBuilder()
                .setCategory("ui_action")
                .setAction("Log")
                .setLabel("Edit_Full")
                .build());
        return logDatabase.updateEntry(logEntry);
    }


    /**
     * Runs the locator off the main thread and applies the result back on the main thread in
     * onPostExecute. Only the first location passed to execute is used.
     */
    class LocationLookupTask extends AsyncTask<Location, Void, GeoSource.Result> {

        @Override
        protected GeoSource.Result doInBackground(Location... params) {
            return lookupInBackground(params);
        }

        protected GeoSource.Result lookupInBackground(Location... locations) {
            return LocatorManager.getInstance().locate(locations[0]);
        }

        @Override
        public void onPostExecute(GeoSource.Result result) {
            applyLocation(result);
        }

        /**
         * The three values are stored before any view changes. A GeoException from one name lookup
         * skips the remaining setText calls, which run county, state, country. For example, a
         * state failure leaves the state and country views stale while collectEntry already has
         * the new values.
         */
        public void applyLocation(GeoSource.Result result) {
            countryName = result.country;
            stateName = result.state;
            countyName = result.county;
            try {
                countyView.setText(geoNames.getCountyName(countyName));
                stateView.setText(geoNames.getStateName(stateName));
                countryView.setText(geoNames.getCountryName(countryName));
            } catch (GeoException e) {

            }
        }
    }


    /**
     * Bundle.getLong returns 0 when "time" is absent, which shows the epoch. The coordinates are
     * shown by string concatenation, for example "0.0". numberView displays the entry id read
     * only.
     */
    @Override
    protected void restoreState(Bundle args) {
        super.restoreState(args);
        showDateMillis(args.getLong("time"));
        gridView.setText(args.getString("grid"));
        countryName = args.getString("country");
        stateName = args.getString("state");
		countyName = args.getString("county");
		// Follows the same county-then-state-then-country order as applyLocation, so a
		// GeoException leaves the later views unchanged.
		try {
			countyView.setText(geoNames.getCountyName(countyName));
            stateView.setText(geoNames.getStateName(stateName));
            countryView.setText(geoNames.getCountryName(countryName));
        } catch (GeoException e) {
        }
		latView.setText("" + args.getDouble("lat"));
        lngView.setText("" + args.getDouble("lng"));
        numberView.setText("" + args.getLong("id"));
        entryId = args.getLong("id");
    }


    /**
     * Fires only on focus loss. If either field doesn't parse as a number, it returns without a
     * lookup.
     */
    class FocusLocationListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                Location location = new Location("user-determined");
                try {
                    location.setLatitude(Double.parseDouble(latView.getText().toString()));
                    location.setLongitude(Double.parseDouble(lngView.getText().toString()));
                } catch (NumberFormatException nfe) {
                    // incomplete coordinates, nothing to look up
                    return;
                }
                new LocationLookupTask().execute(location);
            }

        }
    }

}
