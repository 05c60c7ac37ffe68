/*
 * Checks a call sign field on every keystroke using the shared CallSignHelper. It clears or sets
 * the field's error. When the text is valid or empty, it writes the location name into an optional
 * info view. After each edit it resets the dropdown selection to the first suggestion.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

/**
 * A text watcher to assist a user with entering a callsign.
 */
public class CallSignTextWatcher implements TextWatcher {
    private AutoCompleteTextView callSignView;
    private TextView infoView;
    private CallSignHelper validator;


    public CallSignTextWatcher(AutoCompleteTextView callSignView, final Context context, TextView lookupInfoView) {
        this.callSignView = callSignView;
        this.infoView = lookupInfoView;
        validator = CallSignHelper.getInstance(context);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Empty text counts as acceptable, so clearing the field removes the error.
        // getLocationName is still called with "" in that case.
        if (validator.isValidCallSign(charSequence.toString()) || charSequence.length() == 0) {
            callSignView.setError(null);
            if (infoView != null) {
                try {
                	infoView.setText(validator.getLocationName(charSequence.toString()));
                } catch (IllegalArgumentException iae) {
                    infoView.setText("");
                }
            }
        } else {
            callSignView.setError(callSignView.getResources().getString(R.string.invalid_callsign));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Keeps the first autocomplete suggestion highlighted after each edit.
        callSignView.setListSelection(0);
    }
}
