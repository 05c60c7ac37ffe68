/*
 * Shows one input for a radio frequency inside this FrameLayout: either an EditText or a band
 * Spinner, as picked by the "freq_enter_mode" preference. The child is swapped or reconfigured
 * when that preference or "frequency_units" changes. getFreq turns whatever the child shows into a
 * frequency, either by multiplying a typed number by unitFactor or by parsing a band label, and
 * setFreq does the reverse. applyEnterMode reads the value from the old child and writes it into
 * the new one, so a mode change carries the frequency over.
 */
package com.fenveto.hamfinder.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.fenveto.hamfinder.R;

import java.util.ArrayList;

import com.mobeta.android.dslv.DragSortListPreference;

import unnamed.FrequencyTextWatcher;
import unnamed.FrequencyValidator;

public class FrequencyEnterField extends FrameLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * NONE marks a field that has no child yet; the first applyEnterMode call replaces it with the
     * stored mode.
     */
    enum EnterMode {NUMBER, TEXT, SPINNER, NONE}
    /**
     * Starts at NONE so the first applyEnterMode builds a child from nothing instead of removing
     * one.
     */
    private EnterMode enterMode = EnterMode.NONE;
    /**
     * Holds the label that setFreq most recently appended to the spinner because it was not
     * already listed; null until that happens.
     */
    protected String lastAddedBand = null;
    private SharedPreferences prefs;
    /**
     * Multiplier from the number shown in the EditText to the frequency that getFreq returns;
     * stays 0 until applyFrequencyUnits first runs with an EditText present.
     */
    private double unitFactor;
    /**
     * Present only in NUMBER and TEXT modes; set to null when the spinner replaces it.
     */
    private EditText entryField;
    /**
     * Present only in SPINNER mode; set to null when an EditText replaces it.
     */
    private Spinner bandSpinner;
    private ArrayAdapter<String> bandAdapter;

    public FrequencyEnterField(Context context) {
        super(context);
        init(context);
    }

    public FrequencyEnterField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrequencyEnterField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Moves from the current enterMode to the stored one. Pairs not handled below, such as a mode
     * changing to itself, leave the views as they are. NUMBER and TEXT share one EditText and only
     * swap its input type, so the typed text survives.
     */
    private void applyEnterMode() {
        EnterMode newMode = EnterMode.valueOf(prefs.getString("freq_enter_mode",
                getContext().getString(R.string.pref_freq_enter_mode_default)));
        // Read before any child is removed, because getFreq reads from the current child; coming
        // from NONE, this is the stored "LastFreq" value.
        double oldVal = getFreq();
        switch (enterMode) {
            case SPINNER:
                switch (newMode) {
                    case NUMBER:
                        removeView(bandSpinner);
                        bandSpinner = null;
                        setupEditText(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                    case TEXT:
                        removeView(bandSpinner);
                        bandSpinner = null;
                        setupEditText(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        break;
                }
                break;
            case NONE:
                switch (newMode) {
                    case SPINNER:
                        setupBandSpinner();
                        break;
                    case NUMBER:
                        setupEditText(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                    case TEXT:
                        setupEditText(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        break;
                }
                break;
            case NUMBER:
                switch (newMode) {
                    case SPINNER:
                        removeView(entryField);
                        entryField = null;
                        setupBandSpinner();
                        break;
                    case TEXT:
                        entryField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        break;
                }
                break;
            case TEXT:
                switch (newMode) {
                    case SPINNER:
                        removeView(entryField);
                        entryField = null;
                        setupBandSpinner();
                        break;
                    case NUMBER:
                        entryField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        break;
                }
                break;
        }
        // Updated before setFreq so the old value goes into the new child, through the new mode's
        // branch.
        enterMode = newMode;
        setFreq(oldVal);
    }

    private void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The first call starts from NONE, so the child view is created here, with its units, and
        // before preference changes can arrive.
        applyEnterMode();
        prefs.registerOnSharedPreferenceChangeListener(this);
        applyFrequencyUnits();
    }

    /**
     * Builds the spinner's list from the stored band order, or from the resource defaults.
     */
    private void setupBandSpinner() {
        String[] bandNames;
        try {
            // Each entry in "ham_band_choices" must be a FrequencyValidator.Band constant name,
            // since it goes through Band.valueOf below.
            bandNames = DragSortListPreference.parse(prefs.getString("ham_band_choices", null));
        } catch (NullPointerException e) {
            // A NullPointerException while reading or parsing the choices falls back to the
            // default band array from resources.
            bandNames = getResources().getStringArray(R.array.pref_ham_band_default_values);
        }
        ArrayList<String> bandChoices = new ArrayList<>();
        for (String s: bandNames) {
            // Display names are listed, so getFreq and setFreq deal in these labels rather than in
            // enum names.
            bandChoices.add(FrequencyValidator.getBandName(FrequencyValidator.Band.valueOf(s)));
        }
        // Inflated without attaching, so the returned view is the Spinner itself and is added
        // exactly once by addView below.
        bandSpinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.band_select_spinner, this, false);
        bandAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, bandChoices);
        bandSpinner.setAdapter(bandAdapter);
        addView(bandSpinner);
    }

    /**
     * Does nothing in SPINNER mode. Sets the hint from the units and, when a number is already
     * showing, rewrites it in the new units: "7.1" with an old factor of 1000 is 7100, and a new
     * factor of 1 then shows "7100.0".
     */
    private void applyFrequencyUnits() {
        if (entryField != null) {
            String units = prefs.getString("frequency_units", getContext().getString(R.string.pref_frequency_units_default));
            entryField.setHint(String.format(getContext().getString(R.string.freq_khz), units));
            // An empty field has nothing to convert, and a factor of 0 means there are no earlier
            // units to convert from.
            if (TextUtils.isEmpty(entryField.getText().toString()) || unitFactor == 0) {
                unitFactor = FrequencyValidator.getUnitFactor(units);
            } else {
                try {
                    // The old factor is applied before the next line replaces it; swapping the two
                    // lines would lose the value.
                    double freq = Double.parseDouble(entryField.getText().toString()) * unitFactor;
                    unitFactor = FrequencyValidator.getUnitFactor(units);
                    entryField.setText("" + (freq / unitFactor));
                } catch (NumberFormatException e) {
                    // A band label in TEXT mode does not depend on the units and stays as it is.
                    unitFactor = FrequencyValidator.getUnitFactor(units);
                }
            }
        }
    }

    private void setupEditText(int inputType) {
        // Inflated unattached, like the spinner, so the cast gets the EditText and not this
        // layout.
        entryField = (EditText)LayoutInflater.from(getContext()).inflate(R.layout.frequency_edit_text, this, false);
        entryField.addTextChangedListener(new FrequencyTextWatcher(entryField));
        entryField.setInputType(inputType);
        // The keyboard offers a Next action instead of Done.
        entryField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addView(entryField);
        // Units and hint are set before any value is shown in the new field.
        applyFrequencyUnits();
    }

    /**
     * Returns 0.0 when the child holds nothing usable, such as an empty field or a label that
     * names no band. For example, "14.2" in NUMBER mode with a factor of 1000 gives 14200.0.
     */
    public double getFreq() {
        double retVal = 0.0;
        switch (enterMode) {
            case SPINNER:
                try {
                    // The selected display label is turned back into a frequency; an
                    // IllegalArgumentException from that yields 0.0.
                    retVal = FrequencyValidator.parseBandFrequency(bandSpinner.getSelectedItem().toString());
                } catch (IllegalArgumentException e) {
                    retVal = 0.0;
                }
                break;
            case NONE:
                // No entry mode yet, so fall back to the last stored frequency
                retVal = prefs.getFloat("LastFreq", 0);
                break;
            case NUMBER:
                String str = entryField.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    retVal = Double.parseDouble(str) * unitFactor;
                }
                break;
            case TEXT:
                str = entryField.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    try {
                        // A number is tried first; text that is not a number is then parsed as a
                        // band label.
                        retVal = Double.parseDouble(str) * unitFactor;
                    } catch (NumberFormatException e) {
                        try {
                            retVal = FrequencyValidator.parseBandFrequency(str);
                        } catch (IllegalArgumentException e2) {
                            retVal = 0.0;
                        }
                    }
                }
                break;
        }
        return retVal;
    }

    /**
     * Only these two keys matter here; any other preference change is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("frequency_units")) {
            applyFrequencyUnits();
        } else if (key.equals("freq_enter_mode")) {
            applyEnterMode();
        }
    }

    /**
     * Values of 0 or below are ignored, so passing back getFreq's 0.0 for an unusable entry leaves
     * the field as it is.
     */
    public void setFreq(double newVal) {
        if (newVal > 0) {
            switch (enterMode) {
                case SPINNER:
                    String band;
                    try {
                        // A frequency outside every band gets a plain label instead: 7100.0
                        // becomes "7100.0 kHz".
                        band = FrequencyValidator.getBandName(FrequencyValidator.getBand(newVal));
                    } catch (IllegalArgumentException e) {
                        band = "" + newVal + " kHz";
                    }
                    int pos;
                    try {
                        pos = bandAdapter.getPosition(band);
                    } catch (NullPointerException npe) {
                        pos = -1;
                    }
                    if (pos == -1) {
                        // The count taken before add is the index the new label takes at the end
                        // of the list.
                        pos = bandAdapter.getCount();
                        bandAdapter.add(band);
                        lastAddedBand = band;
                        bandAdapter.notifyDataSetChanged();
                    }
                    bandSpinner.setSelection(pos);
                    break;
                case NONE:
                    throw new IllegalStateException("Setting frequency before value declared");
                case NUMBER:
                case TEXT:
                    // Divides by the same factor that getFreq multiplies by, so 14200.0 with a
                    // factor of 1000 shows "14.2".
                    entryField.setText("" + (newVal / unitFactor));
                    break;
            }
        }
    }

}
