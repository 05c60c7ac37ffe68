/*
 * Stand-in for the drag-sort list preference library, which is not served: a ListPreference whose
 * dialog picks several entry values, persisted as one string, kept ones in their stored order and
 * newly picked ones after them in the order of entryValues. parse splits the persisted string and
 * join makes it.
 */
package com.mobeta.android.dslv;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DragSortListPreference extends ListPreference {
    private static final String SEPARATOR = ",";
    private boolean[] checked;
    private List<String> previous;

    public DragSortListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Splits a persisted value; null throws NullPointerException, which callers take as "unset".
     */
    public static String[] parse(String value) {
        if (value.isEmpty()) {
            return new String[0];
        }
        return value.split(SEPARATOR);
    }

    public static String join(List<String> values) {
        return TextUtils.join(SEPARATOR, values);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] values = getEntryValues();
        try {
            previous = Arrays.asList(parse(getPersistedString(null)));
        } catch (NullPointerException e) {
            previous = new ArrayList<>();
        }
        checked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            checked[i] = previous.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(getEntries(), checked, (dialog, which, isChecked) -> checked[which] = isChecked);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && checked != null) {
            List<String> values = new ArrayList<>();
            for (CharSequence v : getEntryValues()) {
                values.add(v.toString());
            }
            List<String> selected = new ArrayList<>();
            for (String v : previous) {
                int i = values.indexOf(v);
                if (i >= 0 && checked[i]) {
                    selected.add(v);
                }
            }
            for (int i = 0; i < values.size(); i++) {
                if (checked[i] && !selected.contains(values.get(i))) {
                    selected.add(values.get(i));
                }
            }
            String value = join(selected);
            if (callChangeListener(value)) {
                persistString(value);
            }
        }
    }
}
