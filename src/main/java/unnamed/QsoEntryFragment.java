/*
 * Base form for logging or editing a contact, shown either as a dialog or as an embedded view.
 * Subclasses give the layout and the insertEntry and updateEntry writes. onAttach loads
 * preferences and station info. createView then binds the fields, starts the call sign suggestion
 * loader, sets up mode validation and restores state from the arguments. On save, the stored entry
 * for entryId is refilled from the views and validated, and the last frequency and mode are saved.
 * The entry is then inserted when entryId is 0 and updated otherwise.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.dialogs.FrequencyEnterField;
import com.mobeta.android.dslv.DragSortListPreference;

import java.util.ArrayList;
import java.util.Collections;

public abstract class QsoEntryFragment extends BaseDialogFragment {

    public AutoCompleteTextView callSignView;
    public FrequencyEnterField frequencyField;
    public EditText otherField;
    public StationInfo stationInfo;
    public LogDatabase logDatabase;
    /**
     * 0 means insert mode. A nonzero value is the row being edited, and it picks the button labels
     * and the save branch.
     */
    public long entryId = 0;
    protected SharedPreferences prefs;
    protected AutoCompleteTextView modeView;
    protected ArrayAdapter<String> modeAdapter;

    public QsoEntryFragment() {
        super();
        // The log database is taken from the Broker singleton at construction, so collectEntry can
        // use it without waiting for onAttach.
        logDatabase = Broker.getInstance().getLogDatabase();
    }


    protected abstract int getLayoutId();

    public int getSaveLabel() {
        return (entryId == 0) ? R.string.logIt : R.string.editIt;
    }

    protected int getCancelLabel() {
        return (this.entryId == 0) ? R.string.doneLogging : android.R.string.cancel;
    }

    /**
     * Clears all the text fields
     */
    protected void clearFields() {
        // Frequency and mode are left in place, so the next entry starts with the same values.
        callSignView.setText("");
        otherField.setText("");
        callSignView.requestFocus();
    }


    /**
     * Returns null when getEntry throws IllegalStateException for entryId. If the frequency text
     * fails to parse, the entry keeps the frequency getEntry returned.
     */
    protected LogDatabase.LogEntry collectEntry() {
        LogDatabase.LogEntry entry = null;
        try {
            entry = this.logDatabase.getEntry(this.entryId);
        } catch (IllegalStateException ignored) {
            return entry;
        }

        entry.callSign = callSignView.getText().toString();
        entry.mode = modeView.getText().toString();
        try {
            entry.frequency = frequencyField.getFreq();
        } catch (NumberFormatException ignored) {

        }
        entry.notes = otherField.getText().toString();
        return entry;
    }

    protected void vibrateError() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
    }

    @Override
    protected DialogBuilder buildDialog(DialogBuilder builder) {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // createView reads prefs, so it depends on onAttach having run first, which the fragment
        // lifecycle gives.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.stationInfo = AppServices.get().getStationInfo();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected abstract boolean insertEntry(LogDatabase.LogEntry entry);

    protected void bindViews(View rootview) {
        callSignView = (AutoCompleteTextView) rootview.findViewById(R.id.call);
        frequencyField = (FrequencyEnterField) rootview.findViewById(R.id.freq);
        otherField = (EditText) rootview.findViewById(R.id.other);
        modeView = (AutoCompleteTextView) rootview.findViewById(R.id.modeSelect);
        TextView locationView = (TextView) rootview.findViewById(R.id.location);
        // The watcher updates the location view as the call sign is typed. The suggestion adapter
        // is loaded off the main thread and attached afterwards.
        callSignView.addTextChangedListener(new CallSignTextWatcher(callSignView, getActivity(), locationView));
        new LoadSuggestionsTask().execute();
    }

    public void setMode(String mode) {
        modeView.setText(mode);
    }

    protected abstract boolean updateEntry(LogDatabase.LogEntry entry);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the base class builds the view; otherwise createView is called directly.
        return getShowsDialog() ? super.onCreateView(inflater, container, savedInstanceState) : createView(inflater, container, savedInstanceState);
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootview);
        String[] validModeArray;
        try {
            // A missing "modes" preference passes null to parse. The catch then falls back to the
            // default enabled-mode array.
            validModeArray = DragSortListPreference.parse(prefs.getString("modes", null));
        } catch (NullPointerException ignored) {
            validModeArray = getResources().getStringArray(R.array.pref_modes_default);
        }

        // enabledModes holds the modes the user enabled, and allModes holds every known mode,
        // which the validator checks against.
        ArrayList<String> enabledModes = new ArrayList<>();
        Collections.addAll(enabledModes, validModeArray);
        String[] allModeArray = getResources().getStringArray(R.array.pref_modes);
        ArrayList<String> allModes = new ArrayList<>();
        Collections.addAll(allModes, allModeArray);
        modeView.addTextChangedListener(new ModeValidator(allModes, modeView, getString(R.string.invalid_mode)));
        modeAdapter = new ModeAdapter(getActivity(), android.R.layout.simple_spinner_item, allModes, enabledModes);
        modeView.setAdapter(modeAdapter);
        String defaultMode = prefs.getString("LastMode", "PHONE");
        // The last saved mode, or "PHONE", is set before restoreState, so a mode passed in the
        // arguments overrides it.
        modeView.setText(defaultMode);
        restoreState(getArguments());
        // In edit mode the call sign was filled in by restoreState, which can pop up the
        // suggestion list, so it is closed here.
        if (this.entryId != 0)
            this.callSignView.dismissDropDown();
        return rootview;
    }


    /**
     * Verifies if the entry should be inserted in the database via questioning the user and
     * informing them of invalid entries.
     *
     * @param entry entry to be validated
     * @return if entry is valid
     */
    protected boolean validateEntry(LogDatabase.LogEntry entry) {
        boolean isGood = false;
        // The deny path returns false at once, after showing a warning whose preference key is
        // "deny_non_ham_bands". With that preference off, an out-of-band frequency only raises a
        // toast and the other checks still run. For example, a bad frequency with a blank call
        // sign gives two toasts and returns false.
        if (!FrequencyValidator.isAmateurFrequency(entry.frequency)) {
            if (prefs.getBoolean("deny_non_ham_bands", true)) {
                LayoutFragment.createWarning(R.string.invalid_amateur_frequency_deny, "deny_non_ham_bands", R.string.deny_bad_ham_frequencies).show(getActivity().getSupportFragmentManager(), "warning");
                if (prefs.getBoolean("deny_non_ham_bands", true)) {
                    return isGood;
                }
            } else {
                Toast.makeText(getActivity(), R.string.invalid_amateur_frequency, Toast.LENGTH_LONG).show();
            }
        }
        if (entry.callSign.equals("")) {
            Toast.makeText(getActivity(), R.string.blank_call_not_valid, Toast.LENGTH_LONG).show();
        } else if (modeView.getError() != null) {
            Toast.makeText(getActivity(), R.string.invalid_mode, Toast.LENGTH_LONG).show();
        } else {
            isGood = true;
        }
        return isGood;
    }

    protected void restoreState(Bundle bundle) {
        if (bundle != null) {
            this.callSignView.setText(bundle.getString("callSign"));
            // getDouble returns 0.0 when "freq" is absent, so arguments without it set the
            // frequency to 0.
            this.frequencyField.setFreq(bundle.getDouble("freq"));
            this.otherField.setText(bundle.getString("other"));
            setMode(bundle.getString("mode"));
        } else {//only set to last freq if there is no existing state
            // LastFreq is stored as a float, so the restored value carries float precision. A
            // value of 0 or less, including the default, leaves the field untouched.
            double freq = prefs.getFloat("LastFreq", 0f);
            if (freq > 0)
                frequencyField.setFreq(freq);
        }
    }

    public class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LogDatabase.LogEntry entry = QsoEntryFragment.this.collectEntry();
            // No entry when the row being edited is gone; the save is refused like an invalid one.
            if (entry != null && QsoEntryFragment.this.validateEntry(entry)) {
                SharedPreferences.Editor editor = QsoEntryFragment.this.prefs.edit();
                // The frequency and mode are remembered before the write is tried, so they persist
                // even if the insert or update fails.
                editor.putFloat("LastFreq", (float) entry.frequency);
                editor.putString("LastMode", entry.mode);
                editor.apply();
                if (entryId == 0) {
                    // On a successful insert the form clears and stays in insert mode for the next
                    // contact. On failure the fields are kept so the entry can be retried.
                    if (QsoEntryFragment.this.insertEntry(entry))
                        QsoEntryFragment.this.clearFields();
                    else {
                        vibrateError();
                        Toast.makeText(getActivity(), R.string.logbookFailed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (QsoEntryFragment.this.updateEntry(entry)) {
                        QsoEntryFragment.this.clearFields();
                        // Only a dialog closes after an edit. An embedded form stays visible and
                        // clears for new entries.
                        if (QsoEntryFragment.this.getShowsDialog())
                            QsoEntryFragment.this.dismiss();
                        // Back to insert mode only once the update succeeded.
                        entryId = 0;
                    } else {
                        vibrateError();
                        Toast.makeText(getActivity(), R.string.logbookFailed, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                vibrateError();
            }

        }
    }

    class LoadSuggestionsTask extends AsyncTask<Void, Void, CursorAdapter> {
        @Override
        protected CursorAdapter doInBackground(Void... params) {
            // Building the adapter may hit the database, so it runs in the background.
            // onPostExecute then sets it on the main thread, where view changes are allowed.
            return CallSignHelper.getInstance(getActivity()).createAutoCompleteAdapter(getActivity());
        }

        @Override
        protected void onPostExecute(CursorAdapter result) {
            callSignView.setAdapter(result);
        }
    }


}
