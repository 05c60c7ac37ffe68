package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.List;

/**
 * Marks the mode view with an error while its text is not one of the valid modes.
 */
public class ModeValidator implements TextWatcher {
    private final List<String> validModes;
    private final TextView view;
    private final String errorText;

    public ModeValidator(List<String> validModes, TextView view, String errorText) {
        this.validModes = validModes;
        this.view = view;
        this.errorText = errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        view.setError(validModes.contains(s.toString()) ? null : errorText);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
