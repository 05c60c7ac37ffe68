/*
 * Tests the add-on purchase screen and the data downloads that depend on purchases, under
 * Robolectric. Each test resets shared state with FreshProcess.resetStatics, starts its own
 * DownloadServer and points the download-base-url preference at it. Because Robolectric only
 * records service starts, runDownloads turns each recorded ThreadPoolDownloadService intent into a
 * running service and keeps it in the services list. Later checks use that list to see that each
 * service stopped itself. Views are inspected through small helpers that walk view trees and
 * adapter rows by their visible text.
 */
package unnamed;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.FreshProcess;
import com.fenveto.hamfinder.MainActivity;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.Subjects.CountrySubject;
import com.fenveto.library.ManageAddOnPurchaseActivity;
import com.fenveto.library.ThreadPoolDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.DownloadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Add-on purchases (unpaid through the Play stand-in, granted only by the test) and country data downloads. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private Application app;
    private DownloadServer server;
    /**
     * JUnit builds a new test object for each test, so this list starts empty every time.
     * runDownloads fills it in the order the services are started.
     */
    private final List<ThreadPoolDownloadService> services = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.resetStatics();
        app = RuntimeEnvironment.getApplication();
        server = DownloadServer.start();
        // The preference is committed before any activity is built, so every download in the test
        // goes to this test's own server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download-base-url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void addOnScreenListsProductsAndABuyEndsUnpaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView drawer = main.findViewById(R.id.left_drawer);
        clickRow(drawer, main.getString(R.string.upgrade_activity));
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageAddOnPurchaseActivity.class.getName(), upgrade.getComponent().getClassName());

        ManageAddOnPurchaseActivity screen = Robolectric.buildActivity(ManageAddOnPurchaseActivity.class, upgrade).setup().get();
        idle();
        // The screen first requests READ_PHONE_STATE and shows the inapp_accept_permission_first
        // text.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(dialogTexts(screen).contains(screen.getString(R.string.inapp_accept_permission_first)));
        // The product list is the first child of the content view. It has 5 rows: general_upgrades
        // can be bought, and the four county packs are not available until it is owned.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.buyNow), rowStatus(list, "general_upgrades"));
        for (String pack : new String[]{"us_counties", "italy_counties", "french_district", "russian_raion"})
            assertEquals(screen.getString(R.string.notAvaliable), rowStatus(list, pack));

        clickRow(list, "us_counties");
        // A pack clicked before general_upgrades is owned only shows the
        // requiresGeneralUpgradesFirst toast.
        assertEquals(screen.getString(R.string.requiresGeneralUpgradesFirst), ShadowToast.getTextOfLatestToast());

        PurchaseManager store = Broker.getInstance().getStore();
        clickRow(list, "general_upgrades");
        // The buy finishes off the main thread. Once purchases is set, it must be empty and the
        // add-on must still be locked.
        await(() -> store.purchases != null);
        assertTrue(store.purchases.isEmpty());
        assertFalse(Broker.getInstance().isPermitted("general_upgrades"));
    }

    @Test
    public void addOnScreenWarnsWithoutNetwork() {
        // MainActivity is set up first. The network is then removed, so the add-on screen built
        // afterwards sees no active network.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ManageAddOnPurchaseActivity screen = Robolectric.buildActivity(ManageAddOnPurchaseActivity.class).setup().get();
        assertTrue(dialogTexts(screen).contains(screen.getString(R.string.inapp_requiresInternet)));
    }

    @Test
    public void purchasePromptOpensAddOnScreenAndCanBeTurnedOff() {
        // The needUpgrade preference makes MainActivity show the purchaseUpgrades prompt on start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("needUpgrade", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View prompt = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchaseUpgrades")).getView();
        CheckBox again = find(prompt, CheckBox.class).get(0);
        assertTrue(again.isChecked());
        // Unchecking the box writes showPurchaseOfflineActivity as false, and that is why the next
        // MainActivity shows no prompt.
        again.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showPurchaseOfflineActivity", true));
        clickText(prompt, main.getString(android.R.string.yes));
        assertEquals(ManageAddOnPurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("purchaseUpgrades"));
    }

    @Test
    public void grantOpensTheGatedParts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Broker broker = Broker.getInstance();
        PurchaseManager store = broker.getStore();
        assertFalse(broker.isPermitted("general_upgrades"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(PurchaseManager.PurchaseState.UNAVALIABLE, store.getPurchaseState("us_counties"));

        assertTrue(store.provider.addAndActivate("general_upgrades"));
        // Activating the add-on alone is not enough: after sendNetworkActivity and an idle, the ad
        // view becomes GONE and us_counties changes from UNAVALIABLE to AVALIABLE.
        broker.sendNetworkActivity();
        idle();
        assertTrue(broker.isPermitted("general_upgrades"));
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(PurchaseManager.PurchaseState.AVALIABLE, store.getPurchaseState("us_counties"));
    }

    @Test
    public void countryChangeDownloadsAndInstallsNamesShownInDebugInfo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CountrySubject) Broker.getInstance().getSubject(Broker.SubjectType.COUNTRY)).setValue("FR");
        runDownloads(() -> LogDatabase.getInstance(app).getProductDownloadDate(Product.ProductKind.FRANCE, DataDownloader.DownloadType.NAMES) != null);

        GeoNamesDatabase names = GeoNamesDatabase.getInstance(app);
        // The test checks the installed data by looking up a state and a county by name and
        // comparing the ids.
        assertEquals("FR.11", names.findStateId(GeoNamesDatabase.NameSource.GN, "ile-de-france", "FR"));
        assertEquals("FR.11.75", names.findCountyId(GeoNamesDatabase.NameSource.GN, "Paris", "FR.11", "FR"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("download-last-update-checked", 0) > 0);
        assertTrue(debugInfo(main).contains("FRANCE_NAMES"));
        // Each download service stops itself once its download is handed over.
        for (ThreadPoolDownloadService service : services) await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDownloadThatFailsIsNotNotifiedAsDone() throws Exception {
        // The server is stopped before anything starts, so the download must fail.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        ((CountrySubject) Broker.getInstance().getSubject(Broker.SubjectType.COUNTRY)).setValue("FR");
        // The wait ends when the first service stops itself. Because the install condition is
        // never met, stopping is the only way out of the loop.
        runDownloads(() -> !services.isEmpty() && shadowOf(services.get(0)).isStoppedBySelf());
        idle();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void countyPackDownloadsItsCountiesAfterTheGrant() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        PurchaseManager store = Broker.getInstance().getStore();
        // us_counties can only be activated after general_upgrades, so the order of these two
        // calls matters.
        store.provider.addAndActivate("general_upgrades");
        assertTrue(store.provider.addAndActivate("us_counties"));
        runDownloads(() -> LogDatabase.getInstance(app).getProductDownloadDate(Product.ProductKind.US, DataDownloader.DownloadType.OFFLINE) != null);

        Location sanFrancisco = new Location("gps");
        sanFrancisco.setLatitude(37.77);
        sanFrancisco.setLongitude(-122.42);
        // Looking up the county for a point inside it proves that the downloaded county data was
        // installed.
        assertEquals("06075", GeoDatabase.getInstance(app).findCountyCodeForLocation(sanFrancisco));
        List<String> info = debugInfo(main);
        assertTrue(info.contains("US_OFFLINE"));
        assertTrue(info.contains("Downloaded Counties"));
    }

    /** Starts each requested download service, then waits for the handler's install. */
    private void runDownloads(Callable<Boolean> installed) throws Exception {
        // Each of up to 300 rounds empties Robolectric's queue of started services, runs the main
        // looper and checks the condition, then sleeps 50 ms. That allows about 15 seconds in
        // total. Intents for any other service are taken off the queue and ignored.
        for (int i = 0; i < 300; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                if (started.getComponent() != null && ThreadPoolDownloadService.class.getName().equals(started.getComponent().getClassName()))
                    services.add(Robolectric.buildService(ThreadPoolDownloadService.class, started).create().startCommand(0, 1).get());
            idle();
            if (installed.call()) return;
            Thread.sleep(50);
        }
        fail("download not installed");
    }

    private List<String> debugInfo(MainActivity main) {
        // The debug menu item opens a fragment tagged "debug" whose root view is itself the
        // ListView.
        shadowOf(main).clickMenuItem(R.id.menu_debug);
        idle();
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("debug").getView();
        List<String> rows = new ArrayList<>();
        // Rows are built fresh with getView, and the text of every TextView in each row is
        // collected, so both labels and values end up in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            for (TextView t : find(list.getAdapter().getView(i, null, list), TextView.class))
                rows.add(t.getText().toString());
        return rows;
    }

    private static String rowStatus(ListView list, String productId) {
        return ((TextView) row(list, productId).findViewById(R.id.purchasedStatus)).getText().toString();
    }

    /**
     * Returns the first row that has a TextView whose text exactly equals the given text. If no
     * row matches, it throws AssertionError instead of returning -1.
     */
    private static int position(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            for (TextView t : find(list.getAdapter().getView(i, null, list), TextView.class))
                if (text.contentEquals(t.getText())) return i;
        throw new AssertionError("no row " + text);
    }

    private static View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    private static void clickRow(AdapterView<?> list, String text) {
        int i = position(list, text);
        // The position doubles as the item id, which these lists accept for a click.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void clickText(View root, String text) {
        for (TextView t : find(root, TextView.class))
            if (text.contentEquals(t.getText())) {
                t.performClick();
                return;
            }
        throw new AssertionError("no " + text);
    }

    /**
     * Texts are collected from every fragment that has a view, not only dialogs. Fragments without
     * a view are skipped.
     */
    private static List<String> dialogTexts(FragmentActivity activity) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getView() != null)
                for (TextView t : find(f.getView(), TextView.class)) texts.add(t.getText().toString());
        return texts;
    }

    /**
     * Walks the tree depth first, parents before children, and includes the root view itself if it
     * matches.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    /**
     * Unlike waitFor, this never runs the main looper. It waits only for work done on other
     * threads, up to 100 × 50 ms, which is about 5 seconds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    private static void idle() {
        // Runs every task queued on the main looper, including any tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
