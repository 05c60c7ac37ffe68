/*
 * Robolectric tests of the Location tab in MainActivity. Each test starts with reset static state,
 * granted location permissions, the default preferences and a local geocoding server that is
 * stopped afterwards. A test sets preferences, connectivity or shadows first, launches the
 * activity, and feeds simulated fixes. Because lookups finish asynchronously, it then polls rows
 * by their label through waitFor. dataView scrolls a row into view and lays out the list before
 * reading it, since rows below the fold are not shown. Analytics events sent through AppServices
 * show whether an error or a NullPointerException was reported.
 */
package com.fenveto.hamfinder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.GeocodingServer;
import unnamed.AnalyticsEvent;
import unnamed.AppServices;
import unnamed.GeoDatabase;
import unnamed.ProductProvider;
import unnamed.PurchaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** At the host's default screen size: the lower rows are below the fold until the list scrolls to them. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * These fields are rebuilt for each test; activity is set only by launch() or by a test that
     * builds its own activity.
     */
    private Application app;
    private SharedPreferences prefs;
    private GeocodingServer geocoder;
    private MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // This runs before anything reads the singletons, so no state from an earlier test leaks
        // into this one.
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test gets its own server, and the @After method stops it even when the test fails.
        geocoder = GeocodingServer.start();
    }

    @After
    public void stopServer() {
        geocoder.stop();
    }

    @Test
    public void seattleThenTorontoShowOnTheLocationTab() throws Exception {
        launch();
        fix(47.6062, -122.3321, 10);
        // The county arrives last from the remote lookup, so waiting for it means the other rows
        // have their values too.
        waitFor(() -> "King County".equals(row(R.string.county)));
        assertEquals("CN87uo", row(R.string.gridSquare));
        assertEquals("K", row(R.string.dxcc));
        assertEquals("K", row(R.string.subDxcc));
        assertEquals("North America", row(R.string.continent));
        assertEquals("6", row(R.string.ituZone));
        assertEquals("3", row(R.string.cqZone));
        assertEquals("Washington", row(R.string.state));
        assertEquals("United States", row(R.string.country));
        assertEquals("98104", row(R.string.zip));
        assertEquals("Open Street Map", row(R.string.geoLoc));

        // Refreshing starts a new search, so the Toronto fix counts as a new position rather than
        // being ignored.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_location);
        idle();
        fix(43.6532, -79.3832, 10);
        waitFor(() -> "Toronto".equals(row(R.string.county)));
        // The CQ zone can update separately from the county, so it gets its own wait.
        waitFor(() -> "4".equals(row(R.string.cqZone)));
        assertEquals("FN03hp", row(R.string.gridSquare));
        assertEquals("VE", row(R.string.dxcc));
        assertEquals("VE3", row(R.string.subDxcc));
        assertEquals("North America", row(R.string.continent));
        assertEquals("4", row(R.string.ituZone));
        assertEquals("Ontario", row(R.string.state));
        assertEquals("Canada", row(R.string.country));
    }

    @Test
    public void openSeaShowsTheUnknownText() throws Exception {
        launch();
        fix(40.5, -40.5, 10);
        // The grid square is computed locally from the fix, so it appears before any lookup ends.
        waitFor(() -> "GN90sm".equals(row(R.string.gridSquare)));
        // Google is the last source asked; its "nothing here" reply is reported as an error event.
        waitFor(() -> reported("Google_Maps"));
        idle();
        String unknown = activity.getString(R.string.unknown);
        assertEquals(unknown, row(R.string.ituZone));
        assertEquals(unknown, row(R.string.cqZone));
        assertEquals(unknown, row(R.string.continent));
        // A row's colour is set while it is shown: the once-a-second refresh colours it after the scroll.
        int unknownColor = activity.getResources().getColor(R.color.unknown);
        // The colour is polled, since it is applied only when the refresh runs after dataView has
        // scrolled the row into view.
        waitFor(() -> unknownColor == dataView(R.string.ituZone).getCurrentTextColor());
        String none = activity.getString(R.string.loading);
        assertEquals(none, row(R.string.county));
        assertEquals(none, row(R.string.state));
        assertEquals(none, row(R.string.country));
        // The sea position must not lead to a reported NullPointerException on any path.
        assertFalse(threwNullPointer());
    }

    @Test
    public void namesFromTheServicesKeepTheirAccents() throws Exception {
        launch();
        fix(48.1351, 11.582, 10);
        waitFor(() -> "Bayern(?)".equals(row(R.string.state)));
        // The name must keep its non-ASCII letter exactly as the service returned it, with the
        // same "(?)" suffix as the state.
        assertEquals("M\u00fcnchen(?)", row(R.string.county));
    }

    /** A device's location manager, which refuses updates from a provider it lacks. */
    @Implements(LocationManager.class)
    public static class DeviceLocationManager extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            if (!getAllProviders().contains(provider))
                throw new IllegalArgumentException("provider doesn't exist: " + provider);
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = DeviceLocationManager.class)
    public void withoutGpsNetworkFixesStillArrive() throws Exception {
        // With GPS removed, a request for GPS updates would throw under this shadow, so reaching
        // the grid row shows that the network path still works.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeProvider(LocationManager.GPS_PROVIDER);
        launch();
        FreshProcess.feedFix(LocationManager.NETWORK_PROVIDER, 47.6062, -122.3321, 10);
        waitFor(() -> "CN87uo".equals(row(R.string.gridSquare)));
    }

    @Test
    public void aCountyMergeThatFailsLeavesTheNextOneWorking() throws Exception {
        launch();
        GeoDatabase geo = GeoDatabase.getInstance(app);
        File empty = app.getDatabasePath("empty");
        // Opening and closing creates a database file that has no tables.
        SQLiteDatabase.openOrCreateDatabase(empty, null).close();
        // The empty file is rejected first; the county file accepted afterwards shows that the
        // failed merge left the database usable.
        assertFalse(geo.accept(empty.getPath()));
        File counties = app.getDatabasePath("counties");
        Files.copy(app.getAssets().open("databases/geoData"), counties.toPath());
        assertTrue(geo.accept(counties.getPath()));
    }

    @Test
    public void inaccurateFixIsTakenAfterTheGiveUpTime() throws Exception {
        // A give-up time of 1 is short enough for the 1500 ms sleep below to outlast the first
        // search.
        prefs.edit().putInt("timeBeforeGiveUp", 1).commit();
        launch();
        Thread.sleep(1500);
        // The first search has given up with nothing; a new one starts from the menu.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_location);
        fix(47.6062, -122.3321, 200);
        // Worse than desiredAccuracy (50 m): held and shown at once, the search goes on.
        waitFor(() -> "CN87uo".equals(row(R.string.gridSquare)));
        assertEquals(activity.getString(R.string.loading), row(R.string.county));
        // After timeBeforeGiveUp the held fix is accepted and looked up.
        waitFor(() -> "King County".equals(row(R.string.county)));
        // The 200 m accuracy of the fix is shown with one decimal place.
        assertEquals("200.0 m", row(R.string.accuracy));
    }

    @Test
    public void storedModeShowsTheDefaultLocationAndIgnoresFixes() throws Exception {
        // The default-location picker stores the latitude under DefaultLng and the longitude under DefaultLat.
        prefs.edit().putString("use_location", "Stored").putFloat("DefaultLng", 43.6532f)
                .putFloat("DefaultLat", -79.3832f).commit();
        launch();
        waitFor(() -> "FN03hp".equals(row(R.string.gridSquare)));
        fix(47.6062, -122.3321, 10);
        // The sleep and idle give any fix handling time to run; the grid must stay on the stored
        // position.
        Thread.sleep(300);
        idle();
        assertEquals("FN03hp", row(R.string.gridSquare));
    }

    /** The host's geocoder, answering every query with the addresses a test puts here, or null for none (as a device's does). */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * The list is static and shared across tests, so each test that uses it clears it first.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // An empty list is reported as null, matching a device geocoder that has no answer.
            return addresses.isEmpty() ? null : addresses;
        }
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void theAndroidGeocoderIsAskedFirstAndWhatItLacksForTheNextFixGoesToTheNextSource() throws Exception {
        Address address = new Address(Locale.US);
        address.setSubAdminArea("King County");
        address.setAdminArea("Washington");
        address.setCountryName("United States");
        address.setPostalCode("98101");
        HostGeocoder.addresses.clear();
        HostGeocoder.addresses.add(address);
        launch();
        fix(47.6062, -122.3321, 10);
        // "Android" as the source shows that the platform geocoder's answer was used before any
        // other.
        waitFor(() -> "Android".equals(row(R.string.geoLoc)));
        assertEquals("King County", row(R.string.county));
        assertEquals("98101", row(R.string.zip));

        // The host's geocoder knows nothing at Anchorage; Open Street Map does.
        HostGeocoder.addresses.clear();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_location);
        idle();
        fix(61.2181, -149.9003, 10);
        // After the platform geocoder returns nothing, the next source fills in the state and
        // country.
        waitFor(() -> "Open Street Map".equals(row(R.string.geoLoc)));
        assertEquals("Alaska", row(R.string.state));
        assertEquals("United States", row(R.string.country));
        assertFalse(threwNullPointer());
    }

    @Test
    public void countyMissingFromTheNamesDataStillShowsTheState() throws Exception {
        launch();
        fix(48.4284, -123.3656, 10);
        waitFor(() -> "British Columbia".equals(row(R.string.state)));
        // The county keeps the service's name with the "(?)" suffix, while the state and country
        // still show.
        assertEquals("Capital(?)", row(R.string.county));
        assertEquals("Canada", row(R.string.country));
        assertEquals("Open Street Map", row(R.string.geoLoc));
    }

    @Test
    public void withoutNetworkOrUpgradeTheNetworkNoticeShowsOnce() throws Exception {
        // A null active network makes the device look offline before launch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        fix(47.6062, -122.3321, 10);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(texts(notice.getView()).contains(activity.getString(R.string.needNetworkText)));
        // The notice also sets the needUpgrade preference.
        assertTrue(prefs.getBoolean("needUpgrade", false));
        notice.dismiss();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_location);
        fix(43.6532, -79.3832, 10);
        waitFor(() -> "FN03hp".equals(row(R.string.gridSquare)));
        // The pause and idle give a second notice time to appear; none may, and the county stays
        // at the loading text.
        Thread.sleep(300);
        idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(activity.getString(R.string.loading), row(R.string.county));
    }

    @Test
    public void offlineDataFindsTheCountyWithTheUpgrade() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The activity is only created before the grant, and it is started, resumed and shown
        // afterwards, so the upgrade is active from then on.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The test's own grant, on the store's provider (the billing stand-in answers unpaid).
        Field provider = PurchaseManager.class.getDeclaredField("provider");
        provider.setAccessible(true);
        ((ProductProvider) provider.get(Broker.getInstance().getStore())).addAndActivate("general_upgrades");
        activity = controller.start().postCreate(null).resume().visible().get();
        idle();
        fix(47.6062, -122.3321, 10);
        waitFor(() -> "King County".equals(row(R.string.county)));
        assertEquals("Washington", row(R.string.state));
        // "Offline" shows the county came from local data, since there is no network.
        assertEquals("Offline", row(R.string.geoLoc));
    }

    @Test
    public void columnsFollowThePreferenceAndTheSourceOpensItsNotice() throws Exception {
        // Only the three listed columns are to be shown, in this order.
        prefs.edit().putString("location_columns", "COUNTY,LOCATOR,GRID_SQUARE").commit();
        launch();
        fix(47.6062, -122.3321, 10);
        waitFor(() -> "Open Street Map".equals(row(R.string.geoLoc)));
        ListView list = tab();
        // Three children means no other rows are shown besides the listed columns.
        assertEquals(3, list.getChildCount());
        assertEquals(activity.getString(R.string.county), ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText());
        assertEquals(activity.getString(R.string.gridSquare), ((TextView) list.getChildAt(2).findViewById(R.id.label)).getText());
        // A known value is drawn in black, unlike the unknown colour checked in the open-sea test.
        assertEquals(android.graphics.Color.BLACK, dataView(R.string.county).getCurrentTextColor());
        // Clicking the source row opens the "Sources" dialog, whose text must include the notice
        // for the source used.
        dataView(R.string.geoLoc).performClick();
        idle();
        DialogFragment sources = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Sources");
        assertTrue(texts(sources.getView()).contains(activity.getString(R.string.notice_geocoding_OpenStreetMap)));
    }

    // ---- helpers ----

    private void launch() {
        // setup() runs the activity through create, start, resume and visible, and the idle then
        // runs work queued during startup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void fix(double lat, double lon, float accuracy) {
        // The fix carries the current time, and idling hands it to the listeners at once.
        FreshProcess.feedFix(lat, lon, accuracy);
        idle();
    }

    private ListView tab() {
        // The Location tab is found by fragment type; without one, the test fails with an
        // AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof LocationDisplayFragment)
                return f.getView().findViewById(R.id.tableView);
        throw new AssertionError("no Location tab");
    }

    /** The value view of the Location tab row with this label, scrolled into view, or null without such a row. */
    private TextView dataView(int label) {
        ListView list = tab();
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter's items are the row views themselves, so each one's label can be read
            // directly.
            View row = (View) list.getItemAtPosition(i);
            if (activity.getString(label).equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                // Selecting the row and then measuring and laying out the list at its current size
                // attaches the row, so isShown and its colour reflect the screen.
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                assertTrue(row.isShown());
                return row.findViewById(R.id.data);
            }
        }
        // Null means no row has this label; row() passes it on unchanged.
        return null;
    }

    private String row(int label) {
        TextView data = dataView(label);
        return data == null ? null : data.getText().toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Whether the app reported a NullPointerException. */
    private static boolean threwNullPointer() {
        // An event counts only when its type is "exception" and its description names
        // NullPointerException.
        for (AnalyticsEvent e : AppServices.get().getStationInfo().getSentEvents())
            if ("exception".equals(e.get("type")) && e.get("description").contains("NullPointerException"))
                return true;
        return false;
    }

    private static boolean reported(String action) {
        for (AnalyticsEvent e : AppServices.get().getStationInfo().getSentEvents())
            if (action.equals(e.get("action")))
                return true;
        return false;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries 10 ms apart give a condition about five seconds, plus the time spent idling
        // the looper.
        FreshProcess.waitFor(500, condition);
    }
}
