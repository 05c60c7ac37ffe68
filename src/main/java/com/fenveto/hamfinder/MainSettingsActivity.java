package com.fenveto.hamfinder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.mobeta.android.dslv.DragSortListPreference;
import com.robobunny.SeekBarPreference;

import java.util.List;

import unnamed.AnalyticsEvent;
import unnamed.AppServices;
import unnamed.StationInfo;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class MainSettingsActivity extends PreferenceActivity {

	/**
	 * Static and possibly null. Tracking events are sent only once it is set.
	 */
	private static StationInfo tracker;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Changes to "userCallSign" are never tracked. Numeric values go in the event value,
            // e.g. "30" gives 30. Anything else is appended to the label, e.g. "warn true".
            String valueString = value.toString();
            String key = preference.getKey();


			if (!key.equals("userCallSign") && (tracker != null)) {
				try {
					tracker.send(new AnalyticsEvent.EventBuilder()
						.setCategory("ui_action")
						.setAction("Preference")
						.setLabel(key)
						.setValue(Long.parseLong(valueString))
						.build());
				}
				catch (NumberFormatException e) {
					tracker.send(new AnalyticsEvent.EventBuilder()
							.setCategory("ui_action")
							.setAction("Preference")
							.setLabel(key+" "+valueString)
							.build());
				}
            }

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // A value that is not among the entries leaves the summary empty.
                int index = listPreference.findIndexOfValue(valueString);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof DragSortListPreference) {
                preference.setSummary(preference.getSummary());
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(valueString);
            }
            // Every change is accepted. This listener only updates summaries and tracking.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has at least a large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Large screens count as well as xlarge, since the comparison is greater-or-equal.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void setupPreferences() {
        // Before Honeycomb there are no headers or fragments, so every section is added to one
        // flat screen. Each category is added before its XML so the following items appear under
        // it.
        if (isPreHoneycomb(this)) {

            PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);
            setPreferenceScreen(prefScreen);
            PreferenceCategory orderCat = new PreferenceCategory(this);
            if (prefScreen != null) {
                orderCat.setTitle(R.string.prefs_header_general);
                prefScreen.addPreference(orderCat);
            }
            addPreferencesFromResource(R.xml.pref_general);

            if (prefScreen != null) {
                orderCat = new PreferenceCategory(this);
                orderCat.setTitle(R.string.prefs_header_location);
                prefScreen.addPreference(orderCat);
            }
            addPreferencesFromResource(R.xml.pref_location);

            if (prefScreen != null) {
                orderCat = new PreferenceCategory(this);
                orderCat.setTitle(R.string.prefs_header_logbook);
                prefScreen.addPreference(orderCat);
            }
            addPreferencesFromResource(R.xml.pref_logbook);


            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummary(findPreference("warn"));
            bindPreferenceSummary(findPreference("timeBetweenUpdates"));
            bindPreferenceSummary(findPreference("desiredAccuracy"));
            bindPreferenceSummary(findPreference("timeBeforeGiveUp"));
            bindPreferenceSummary(findPreference("showTips"));
            bindPreferenceSummary(findPreference("delete_confirmation"));
            bindPreferenceSummary(findPreference("deny_non_ham_bands"));
            bindPreferenceSummary(findPreference("frequency_units"));
            bindPreferenceSummary(findPreference("use_location"));
            bindPreferenceSummary(findPreference("freq_enter_mode"));
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof SeekBarPreference) {
            // Each type is read with its stored type, because SharedPreferences throws
            // ClassCastException when a value is read as the wrong type. Defaults are 0, false and
            // "". The initial call also sends a tracking event when the tracker is set.
            int value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), 0);
            preferenceChangeListener.onPreferenceChange(preference,
                    value);
        }
        else if (preference instanceof CheckBoxPreference) {
            boolean value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false);
            preferenceChangeListener.onPreferenceChange(preference,
                    value);
        }
        else if (preference instanceof EditTextPreference) {
            String value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
            preferenceChangeListener.onPreferenceChange(preference,
                    value);
        }
        else if (preference instanceof DialogPreference || preference instanceof ListPreference) {
            String value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
            preferenceChangeListener.onPreferenceChange(preference,
                    value);
        }
        else {
            // Every key passed here must map to one of the types above.
            throw new IllegalArgumentException("Attempting to bind to unknown type of preference!");
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on large screens running Honeycomb or later.
        return isXLargeTablet(this) && !isPreHoneycomb(this);
    }

    /**
     * Helper method to determine if the device runs a version older than Honeycomb.
     */
    private static boolean isPreHoneycomb(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Only this activity's own preference fragments may be loaded.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName) {
        // Any new preference fragment class must be listed here, or it will be refused when loaded
        // from a header.
        return MainSettingsActivity.class.getName().equals(fragmentName) ||
                LocationPreferenceFragment.class.getName().equals(fragmentName) ||
                LogbookPreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Before Honeycomb no headers are built; setupPreferences fills a single screen instead.
        if (!isPreHoneycomb(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onStart() {
		super.onStart();
		// Analytics is initialised before the session starts. onStop then ends the session through
		// get().
		AppServices.init(this, R.xml.analytics).getFactory().startSession(this);
		tracker = AppServices.get().getStationInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
		AppServices.get().getFactory().endSession(this);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Preferences are set up after super.onPostCreate. The up button is enabled from API 14,
        // where the action bar exists.
        setupPreferences();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * This fragment shows location preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LocationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_location);

            bindPreferenceSummary(findPreference("timeBetweenUpdates"));
            bindPreferenceSummary(findPreference("desiredAccuracy"));
            bindPreferenceSummary(findPreference("timeBeforeGiveUp"));
            bindPreferenceSummary(findPreference("use_location"));
        }
    }

    /**
     * Shows the logbook preferences only, in the two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LogbookPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_logbook);

            bindPreferenceSummary(findPreference("delete_confirmation"));
            bindPreferenceSummary(findPreference("deny_non_ham_bands"));
            bindPreferenceSummary(findPreference("frequency_units"));
            bindPreferenceSummary(findPreference("freq_enter_mode"));
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            bindPreferenceSummary(findPreference("warn"));
            bindPreferenceSummary(findPreference("useAnalytics"));
            bindPreferenceSummary(findPreference("showTips"));
            // This preference is bound for its summary, but its changes are never tracked.
            bindPreferenceSummary(findPreference("userCallSign"));

        }
     }
}
