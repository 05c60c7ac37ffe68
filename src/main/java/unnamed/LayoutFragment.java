/*
 * Builds a dialog from an optional title, an optional layout or text, and a check box that writes
 * straight to a boolean preference. The two factories fill different argument keys, and the view
 * builder reads whichever are present.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

/**
 * A text or a layout, with a check box bound to a boolean preference (checked: show it again).
 */
public class LayoutFragment extends BaseDialogFragment {

    public static LayoutFragment create(int title, int layout, String pref) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("layout", layout);
        args.putString("pref", pref);
        args.putInt("warningText", R.string.warnNextTime);
        LayoutFragment that = new LayoutFragment();
        that.setArguments(args);
        return that;
    }

    /**
     * Delegates with the default check box label.
     */
    public static LayoutFragment createWarning(int text, String pref) {
        return createWarning(text, pref, R.string.warnNextTime);
    }

    public static LayoutFragment createWarning(int text, String pref, int label) {
        Bundle args = new Bundle();
        args.putInt("text", text);
        args.putString("pref", pref);
        args.putInt("warningText", label);
        LayoutFragment that = new LayoutFragment();
        that.setArguments(args);
        return that;
    }

    /**
     * Stacks, top to bottom: the inflated layout, then the text, then the check box. Bundle.getInt
     * gives 0 for absent keys, so create() shows a layout and no text, and createWarning() shows
     * text and no layout.
     */
    protected View buildWarningView() {
        Bundle args = getArguments();
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        if (args.getInt("layout") != 0) {
            LayoutInflater.from(getActivity()).inflate(args.getInt("layout"), view);
        }
        if (args.getInt("text") != 0) {
            TextView text = new TextView(getActivity());
            text.setText(args.getInt("text"));
            view.addView(text);
        }
        final String pref = args.getString("pref");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CheckBox box = new CheckBox(getActivity());
        box.setId(android.R.id.checkbox);
        box.setText(args.getInt("warningText", R.string.warnNextTime));
        // An unset preference reads as true, so the box starts checked until the user first clears
        // it.
        box.setChecked(prefs.getBoolean(pref, true));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once with apply(), so the choice sticks even if the
                // dialog is closed some way other than OK.
                prefs.edit().putBoolean(pref, isChecked).apply();
            }
        });
        view.addView(box);
        return view;
    }

    @Override
    protected DialogBuilder buildDialog(DialogBuilder builder) {
        // Only create() stores a title, so warnings have none.
        if (getArguments().getInt("title") != 0) {
            builder.setTitle(getArguments().getInt("title"));
        }
        builder.setView(buildWarningView()).setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder;
    }
}
