package com.fenveto.library.guiUtils;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fenveto.hamfinder.R;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A list preference that populates its own values. It shows all TimeZones
 * that the system will accept in the entries, plus a default entry.
 */
public class TimeZonePreference extends ListPreference {
    private String defaultLabel;

    public TimeZonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultLabel = context.getString(R.string.defaultTimeZone);
        String[] zones = TimeZone.getAvailableIDs();
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();
        for (String i : zones) {
            values.add(i);
            labels.add(i);
        }
        values.add("DEFAULT");
        labels.add(defaultLabel);
        this.setEntries(labels.toArray(new String[] {}));
        this.setEntryValues(values.toArray(new String[] {}));

    }

}
