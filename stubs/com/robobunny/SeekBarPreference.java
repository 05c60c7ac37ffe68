// Stand-in for the robobunny SeekBarPreference: an int preference set with a SeekBar between
// "min" and android:max, with an optional "unitsRight" label.
package com.robobunny;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ROBOBUNNY_NS = "http://robobunny.com";

    private final int min;
    private final int max;
    private final String units;
    private int value;
    private TextView valueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ROBOBUNNY_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        // Only unitsRight is read. The robobunny preference also reads unitsLeft, a plain units
        // fallback and an interval step, which this stub ignores, so here the bar always moves in
        // steps of one.
        String unitsRight = attrs.getAttributeValue(ROBOBUNNY_NS, "unitsRight");
        units = unitsRight == null ? "" : unitsRight;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        value = restoreValue ? getPersistedInt(min) : (Integer) defaultValue;
        if (!restoreValue) {
            persistInt(value);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View titleAndSummary = super.onCreateView(parent);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleAndSummary);
        LinearLayout row = new LinearLayout(getContext());
        // The label keeps the title's end padding, clear of the edge and the list's scroll bar.
        row.setPadding(0, 0, titleAndSummary.getPaddingRight(), 0);
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(this);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        valueView = new TextView(getContext());
        valueView.setText(value + " " + units);
        row.addView(valueView);
        layout.addView(row);
        return layout;
    }

    /** Sets the value, if the change listener accepts it. */
    public void setValue(int newValue) {
        if (callChangeListener(newValue)) {
            value = newValue;
            persistInt(newValue);
            if (valueView != null) {
                valueView.setText(value + " " + units);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            setValue(progress + min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
