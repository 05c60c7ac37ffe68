/*
 * Robolectric tests for MainSettingsActivity: its header list, the general, location and logbook
 * preference screens with the summaries they show, and how changes update summaries and produce
 * analytics events. The open helper launches the activity straight into one preference fragment
 * without headers, and each call builds a new activity over the same shared preferences.
 */
package com.fenveto.hamfinder;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.fenveto.library.guiUtils.TimeZonePreference;
import com.mobeta.android.dslv.DragSortListPreference;
import com.robobunny.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsEvent;
import unnamed.AppServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings: headers, the three preference screens with their summaries, and change tracking. */
@RunWith(RobolectricTestRunner.class)
public class ShellSettingsTest {

    /**
     * With the show-fragment and no-headers extras, PreferenceActivity displays only the named
     * fragment, so it is the first fragment in the activity's platform, not support, fragment
     * manager.
     */
    private static PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void headersAndScreensShowTheirValues() {
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // onBuildHeaders fills the list it is given; index 1 is the second of the three headers.
        activity.onBuildHeaders(headers);
        assertEquals(3, headers.size());
        assertEquals("Location", headers.get(1).getTitle(activity.getResources()));

        PreferenceFragment general = open(MainSettingsActivity.GeneralPreferenceFragment.class);
        // Summaries show the current value as text: booleans as "true" or "false", and an unset
        // call sign as an empty string.
        assertEquals("false", general.findPreference("warn").getSummary());
        assertEquals("true", general.findPreference("showTips").getSummary());
        assertEquals("", general.findPreference("userCallSign").getSummary());

        PreferenceFragment location = open(MainSettingsActivity.LocationPreferenceFragment.class);
        assertEquals("5", location.findPreference("timeBetweenUpdates").getSummary());
        assertEquals("50", location.findPreference("desiredAccuracy").getSummary());
        // List preferences show the entry label rather than the stored value; the value "Stored"
        // below shows as "Stored location only".
        assertEquals("Fresh and stored location", location.findPreference("use_location").getSummary());
        // These checks show that the screen's layout creates the custom preference classes, not
        // plain platform ones.
        assertTrue(location.findPreference("location_columns") instanceof DragSortListPreference);

        PreferenceFragment logbook = open(MainSettingsActivity.LogbookPreferenceFragment.class);
        assertEquals("Always ask", logbook.findPreference("delete_confirmation").getSummary());
        assertEquals("true", logbook.findPreference("deny_non_ham_bands").getSummary());
        assertTrue(logbook.findPreference("logbook_timezone") instanceof TimeZonePreference);
    }

    @Test
    public void changesUpdateSummaryAndAreTrackedExceptCallSign() {
        PreferenceFragment location = open(MainSettingsActivity.LocationPreferenceFragment.class);
        SeekBarPreference updates = (SeekBarPreference) location.findPreference("timeBetweenUpdates");
        // setValue both stores the value and refreshes the summary. The read below falls back to
        // 0, so a missing write would fail the check.
        updates.setValue(10);
        assertEquals("10", updates.getSummary());
        assertEquals(10, location.getPreferenceManager().getSharedPreferences().getInt("timeBetweenUpdates", 0));
        ListPreference use = (ListPreference) location.findPreference("use_location");
        // The change listener is called directly, as the preference would call it on a user
        // choice; the summary update comes from that listener.
        use.getOnPreferenceChangeListener().onPreferenceChange(use, "Stored");
        assertEquals("Stored location only", use.getSummary());

        PreferenceFragment general = open(MainSettingsActivity.GeneralPreferenceFragment.class);
        EditTextPreference call = (EditTextPreference) general.findPreference("userCallSign");
        call.getOnPreferenceChangeListener().onPreferenceChange(call, "N0CALL");
        assertEquals("N0CALL", call.getSummary());

        List<String> tracked = new ArrayList<>();
        // Events are reduced to "label=value" strings. A seek bar change has its key as label and
        // the new number as value. A list change has key and choice in the label and a null value.
        for (AnalyticsEvent e : AppServices.get().getStationInfo().getSentEvents()) {
            tracked.add(e.get("label") + "=" + e.get("value"));
        }
        assertTrue(tracked.toString(), tracked.contains("timeBetweenUpdates=10"));
        assertTrue(tracked.toString(), tracked.contains("use_location Stored=null"));
        // Searching the whole list text means the call sign key appears in no event label or
        // value.
        assertTrue(tracked.toString(), !tracked.toString().contains("userCallSign"));
    }
}
