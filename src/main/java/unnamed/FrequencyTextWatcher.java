/*
 * Validates a frequency field as the user types. Text is read as a number in the preferred unit
 * and scaled before a band check; anything not numeric is tried as a band name. The unit factor
 * comes from the default shared preferences at construction. Because the watcher registers itself
 * as a preference listener, the factor is reloaded whenever "frequency_units" changes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.fenveto.hamfinder.R;

import java.util.Locale;

/**
 * Validator for a frequency field, accepting a frequency in the preferred units or a band name.
 *
 */
public class FrequencyTextWatcher implements
        SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher {

    private Context context;
    private EditText frequencyEdit;
    /**
     * Multiplier from the user's chosen unit to the scale that FrequencyValidator.getBand takes.
     */
    protected double unitFactor;

    public FrequencyTextWatcher(EditText frequencyEdit) {
        this.frequencyEdit = frequencyEdit;
        this.context = frequencyEdit.getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        loadFrequencyUnits(sharedPreferences);
    }

    private void loadFrequencyUnits(SharedPreferences sharedPreferences) {
        String str = sharedPreferences.
                getString("frequency_units", context.getString(R.string.pref_frequency_units_default));
        unitFactor = FrequencyValidator.getUnitFactor(str);

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // NumberFormatException is a subclass of IllegalArgumentException, so the inner catch must
        // come first for the band-name fallback to run. Numeric text such as "14.2" is scaled and
        // checked. Text such as "20m" fails parsing, is upper-cased to "20M", and is tried as a
        // band. An IllegalArgumentException from either path sets the error.
        try {
            try {
                double newFreq = Double.parseDouble(charSequence.toString()) * this.unitFactor;
                FrequencyValidator.getBand(newFreq);
                frequencyEdit.setError(null);

            } catch (NumberFormatException nfe) {
                String possibleBand = charSequence.toString().toUpperCase(Locale.US);
                FrequencyValidator.parseBandFrequency(possibleBand);
                frequencyEdit.setError(null);
            }
        } catch (IllegalArgumentException iae) {
            frequencyEdit.setError(frequencyEdit.getResources().getString(R.string.invalid_amateur_frequency));

        }

    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Ignores other preference changes. The factor is reloaded only for the units key.
        if (s.equals("frequency_units")) {
            loadFrequencyUnits(sharedPreferences);
        }

    }
}
