/*
 * Robolectric tests of the default-location picker, reached through the settings screen the way a
 * user reaches it. openPicker walks from the settings headers to the location preference fragment
 * and clicks the picker item. It idles the main looper after each click so that fragment
 * transactions and the dialog have run. The tests type or preload a position, confirm the dialog
 * and read the stored floats back. One test installs a maps package and draws the dialog to a
 * bitmap to count circles. format matches the text the dialog fields use in the current locale.
 */
package com.fenveto.hamfinder;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import unnamed.LatLongRow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultLocationTest {

    /** Settings → Location header → the default-location preference; returns its dialog. */
    private static AlertDialog openPicker(Intent settingsIntent) {
        // setup() takes the activity through create, start and resume, so its header list is
        // populated.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, settingsIntent).setup().get();
        ListView headers = settings.getListView();
        int position = 0;
        // The headers are scanned by their fragment class name rather than by a fixed position.
        while (!MainSettingsActivity.LocationPreferenceFragment.class.getName()
                .equals(((PreferenceActivity.Header) headers.getAdapter().getItem(position)).fragment))
            position++;
        // The view passed with the click comes from the adapter, matching what a real tap
        // supplies.
        headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
        // Idling runs the queued fragment transaction, so the location fragment exists in the
        // search that follows.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = null;
        for (Fragment f : settings.getFragmentManager().getFragments())
            if (f instanceof MainSettingsActivity.LocationPreferenceFragment)
                fragment = (PreferenceFragment) f;
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        position = 0;
        // Items are compared by reference with the preference found by its key.
        while (list.getAdapter().getItem(position) != fragment.findPreference("default_location_picker"))
            position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is taken to be the most recent dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String format(double value) {
        // The default locale decides the decimal separator, so typed and expected texts match what
        // the dialog parses and shows; for example 48.137 becomes "48.137" in a US locale.
        return String.format(Locale.getDefault(), "%.3f", value);
    }

    /**
     * Walks the view tree depth-first and adds each TextView's text on its own line, so a single
     * contains() check can search the whole window.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void typedPositionIsStoredAndShownOnTheLocationTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings menu item only records the started intent, which openPicker then uses to
        // build the settings activity.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        AlertDialog dialog = openPicker(shadowOf(main).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.lat)).setText(format(48.137));
        ((EditText) dialog.findViewById(R.id.lng)).setText(format(11.575));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The code's own pairing: "DefaultLng" holds the latitude, "DefaultLat" the longitude.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // A delta of 0 demands exact equality between the parsed typed text and the float literal.
        assertEquals(48.137f, prefs.getFloat("DefaultLng", 0), 0f);
        assertEquals(11.575f, prefs.getFloat("DefaultLat", 0), 0f);

        // The row takes the value from the subjects' executor, through the main looper.
        String shown = LatLongRow.formatLongitude(11.575f) + "  " + LatLongRow.formatLatitude(48.137f);
        // The row updates asynchronously, so its text is polled for up to 500 tries rather than
        // checked once.
        FreshProcess.waitFor(500, () -> {
            StringBuilder texts = new StringBuilder();
            collectTexts(main.getWindow().getDecorView(), texts);
            return texts.toString().contains(shown);
        });
    }

    @Test
    public void offlinePickerOpensOnTheStoredPositionAndKeepsIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the values are in place before the picker reads them.
        prefs.edit().putFloat("DefaultLng", -33.868f).putFloat("DefaultLat", 151.209f).commit();
        AlertDialog dialog = openPicker(new Intent(RuntimeEnvironment.getApplication(), MainSettingsActivity.class));

        // The expected text is the 3-decimal format of the stored float; -33.868f formats as
        // "-33.868".
        assertEquals(format(-33.868f), ((EditText) dialog.findViewById(R.id.lat)).getText().toString());
        assertEquals(format(151.209f), ((EditText) dialog.findViewById(R.id.lng)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The round trip through 3-decimal text can shift the stored float slightly, hence the
        // 1e-3 tolerance.
        assertEquals(-33.868f, prefs.getFloat("DefaultLng", 0), 1e-3f);
        assertEquals(151.209f, prefs.getFloat("DefaultLat", 0), 1e-3f);
    }

    @Test
    public void mapPickerDrawsItsPointerOverTheMap() {
        // With the Maps app installed the picker shows the Google map fragment.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Registering a package with the same name as the Maps app makes it count as installed for
        // this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        AlertDialog dialog = openPicker(new Intent(RuntimeEnvironment.getApplication(), MainSettingsActivity.class));

        // An off-screen 480 by 800 bitmap gives the dialog a canvas to draw on, and the shadow
        // canvas records what is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        dialog.getWindow().getDecorView().draw(canvas);
        // Exactly one circle must be drawn, and its paint must carry this opaque colour.
        assertEquals(1, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(0xFF2f68ed, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
    }
}
