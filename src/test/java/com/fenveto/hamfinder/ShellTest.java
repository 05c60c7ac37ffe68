/*
 * Robolectric tests for the main activity shell. They cover tabs and pager kept in step, the
 * navigation drawer, and startup dialogs switched on or off by preferences. They also cover the
 * options menu, the large-screen layout, a report of a wrong value that is stored in the errorList
 * table and later posted to a local ErrorReportServer when network activity is signalled, the
 * delete and geo-source dialogs, and analytics opt-out and crash events. Each test first resets
 * process state through FreshProcess, then sets preferences, then calls launch(). Launch drains
 * the main looper so dialogs shown during startup are already committed. The report tests feed a
 * location fix and wait for a grid square before reporting, and the stored report carries that
 * grid square.
 */
package com.fenveto.hamfinder;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenveto.hamfinder.export.WriteADIF;
import com.fenveto.library.ManageAddOnPurchaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ErrorReportServer;
import unnamed.AnalyticsEvent;
import unnamed.AppServices;
import unnamed.CrashHandler;
import unnamed.DeleteConfirmationDialog;
import unnamed.LogDatabase;
import unnamed.UnknownGeoSourceDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app shell: start, options menu, reporting a wrong value, the shell's own dialogs, analytics. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Default shared preferences of the application; tests write them before launch() so the
     * activity reads them at startup.
     */
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Started only by the report tests; stopped after every test, including failed ones.
     */
    private ErrorReportServer server;

    @Before
    public void prepare() throws Exception {
        // Resetting before fetching preferences keeps values written by earlier tests from leaking
        // in.
        FreshProcess.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Null for tests that never start a server.
        if (server != null) server.stop();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the condition to FreshProcess.waitFor with a limit of 500.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        FreshProcess.waitFor(500, condition);
    }

    /**
     * Drains the looper first so a dialog shown by the last action is committed; returns null when
     * none has the tag.
     */
    private DialogFragment dialog(String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(String tag, int id) {
        return ((TextView) dialog(tag).getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTabsDrawerAndDueDialogs() {
        // With the warning and the upgrade flag on and tips left at their default, all three
        // startup dialogs are expected.
        prefs.edit().putBoolean("warn", true).putBoolean("needUpgrade", true).commit();
        launch();
        // Two tabs, the second labelled Log. The next lines check that selecting a tab moves the
        // pager and that moving the pager selects the tab.
        assertEquals(2, activity.getActionBar().getTabCount());
        assertEquals("Log", activity.getActionBar().getTabAt(1).getText());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainDisplay);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<Class<?>> opened = new ArrayList<>();
        // Clicks every drawer entry and records the activity each one started. containsAll allows
        // entries beyond the three required, but every entry must start an activity or classOf
        // fails.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            opened.add(classOf(shadowOf(activity).getNextStartedActivity()));
        }
        assertTrue(opened.containsAll(List.of(ManageAddOnPurchaseActivity.class, QthMapActivity.class, WriteADIF.class)));

        String tip = text("tips", R.id.the_text);
        assertFalse(tip.isEmpty());
        // Pressing the arrow must replace the tip text with a different one.
        dialog("tips").getDialog().findViewById(R.id.arrow).performClick();
        assertFalse(tip.equals(text("tips", R.id.the_text)));
        // text() only needs a TextView, and a CheckBox is one, so this reads the check box label.
        assertTrue(text("warning", android.R.id.checkbox).length() > 0);
        assertNotNull(dialog("purchaseUpgrades"));
    }

    /**
     * Turns an unknown class name into a test failure instead of a checked exception.
     */
    private Class<?> classOf(android.content.Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startSkipsDialogsSwitchedOff() {
        // Unlike the previous test, needUpgrade stays true, so the purchase dialog is suppressed
        // only by showPurchaseOfflineActivity being false.
        prefs.edit().putBoolean("showTips", false).putBoolean("warn", false).putBoolean("needUpgrade", true)
                .putBoolean("showPurchaseOfflineActivity", false).commit();
        launch();
        assertNull(dialog("tips"));
        assertNull(dialog("warning"));
        assertNull(dialog("purchaseUpgrades"));
    }

    @Test
    public void optionsMenuOpensEachScreen() {
        // Tips are off at start so the tips dialog checked below can only come from the menu item.
        prefs.edit().putBoolean("showTips", false).commit();
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(MainSettingsActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        assertNotNull(dialog("ErrorLog"));
        shadowOf(activity).clickMenuItem(R.id.menu_new_log);
        assertNotNull(dialog("simpleSubmitLog"));
        // No assertion follows: refreshing the location only has to run without error.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_location);
        shadowOf(activity).clickMenuItem(R.id.menu_tips);
        assertNotNull(dialog("tips"));
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals("Version 1.0", text("about", R.id.versionText));
        assertEquals("HamFinder", text("about", R.id.appText));
        shadowOf(activity).clickMenuItem(R.id.menu_debug);
        // The debug dialog's root view is a ListView, and an adapter must be set on it.
        assertNotNull(((ListView) dialog("debug").getView()).getAdapter());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenEmbedsTheLogFormAndHidesNewLog() {
        launch();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.simpleLogEnter));
        RoboMenu menu = new RoboMenu(activity);
        // A fresh RoboMenu is filled by onCreateOptionsMenu, so visibility reflects what the
        // activity sets when building the menu.
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_new_log).isVisible());
    }

    /**
     * Fills the report form with a correction and an e-mail, submits it, and returns every row
     * then in the errorList table.
     */
    private List<Map<String, String>> report(String correct) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        AlertDialog form = (AlertDialog) dialog("ErrorLog").getDialog();
        ((EditText) form.findViewById(R.id.correctValue)).setText(correct);
        ((EditText) form.findViewById(R.id.email)).setText("op@example.org");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return rows();
    }

    private static List<Map<String, String>> rows() {
        List<Map<String, String>> rows = new ArrayList<>();
        // The table is read directly with SQL. Map.of rejects null values, so every selected
        // column must be non-null in each row.
        Cursor c = Broker.getInstance().getLogDatabase().getReadableDatabase()
                .rawQuery("SELECT gridSquare,errorType,correctValue,email FROM errorList", null);
        while (c.moveToNext()) {
            rows.add(Map.of("grid", c.getString(0), "type", c.getString(1), "correct", c.getString(2), "email", c.getString(3)));
        }
        c.close();
        return rows;
    }

    private void launchWithFix() throws Exception {
        prefs.edit().putBoolean("showTips", false).commit();
        launch();
        // Feeds a fix at these coordinates, then waits until the grid square subject has a value,
        // since the report reads it.
        FreshProcess.feedFix(47.6062, -122.3321, 10);
        waitFor(() -> Broker.getInstance().getSubject(Broker.SubjectType.GRID_SQUARE).getValue() != null);
    }

    /** The app's own trigger: a network request went through. Returns once the upload task has run. */
    private void networkActivity() throws Exception {
        // Triggers the upload the same way a successful network request does; draining lets posted
        // work start.
        Broker.getInstance().sendNetworkActivity();
        idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this no-op counts down only
        // after tasks queued before it, including the upload, have finished. The wait is capped at
        // 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void reportIsStoredThenPostedAndDeleted() throws Exception {
        launchWithFix();
        server = ErrorReportServer.start();
        prefs.edit().putString("error-report-url", server.url()).commit();
        // The first report stores the correction, the fix's grid square, the type "county" and the
        // e-mail; the e-mail is also saved in preferences for later forms.
        Map<String, String> stored = report("King").get(0);
        assertTrue(stored.get("grid"), stored.get("grid").startsWith("CN87"));
        assertEquals("county", stored.get("type"));
        assertEquals("op@example.org", stored.get("email"));
        assertEquals("op@example.org", prefs.getString("email", null));
        // An empty correction is still stored, giving two rows before anything is sent.
        assertEquals(2, report("").size());

        networkActivity();
        // After the upload both rows are gone, so each was deleted once posted.
        assertTrue(rows().isEmpty());
        List<String> corrections = new ArrayList<>();
        // Each response holds the posted form fields by key; the corrections must arrive in the
        // order they were reported.
        for (Map<String, String> form : server.responses()) {
            corrections.add(form.get("entry_1945460816"));
            assertEquals("county", form.get("entry.369248655"));
            assertEquals("No", form.get("entry_331766136"));
        }
        assertEquals(List.of("King", ""), corrections);
    }

    @Test
    public void reportStaysQueuedUnlessAnswered200() throws Exception {
        launchWithFix();
        server = ErrorReportServer.start();
        // Pointing the URL at a different path of the server, where it does not answer 200, leaves
        // the row queued and records no response.
        prefs.edit().putString("error-report-url", server.url().replace("formResponse", "viewform")).commit();
        report("King");
        networkActivity();
        assertEquals(1, rows().size());
        assertTrue(server.responses().isEmpty());
    }

    @Test
    public void deleteAndGeoSourceDialogs() throws Exception {
        prefs.edit().putBoolean("showTips", false).commit();
        launch();
        LogDatabase log = Broker.getInstance().getLogDatabase();
        log.insertLocalQso("W1AW", 14.074, "CW", "");
        log.insertLocalQso("K1ABC", 7.030, "CW", "");
        List<Long> ids = log.getAllIds();
        DeleteConfirmationDialog.newInstance(ids.get(0)).show(activity.getSupportFragmentManager(), "delete");
        // The negative button keeps both contacts.
        dialog("delete").getDialog().findViewById(android.R.id.button2).performClick();
        assertEquals(2, log.getAllIds().size());
        DeleteConfirmationDialog.newInstance(ids.get(0)).show(activity.getSupportFragmentManager(), "delete");
        dialog("delete").getDialog().findViewById(android.R.id.button1).performClick();
        // The positive button deletes the first id, leaving only the second, and closes the
        // dialog.
        assertEquals(List.of(ids.get(1)), log.getAllIds());
        assertNull(dialog("delete"));

        new UnknownGeoSourceDialog().show(activity.getSupportFragmentManager(), "Sources");
        dialog("Sources").getDialog().findViewById(android.R.id.button1).performClick();
        assertNull(dialog("Sources"));
    }

    @Test
    public void analyticsHonoursOptOutAndReportsCrashes() throws Exception {
        // Analytics are off from launch; the size snapshot below shows that tapping the tip text
        // sends no event.
        prefs.edit().putBoolean("useAnalytics", false).commit();
        launch();
        List<AnalyticsEvent> events = AppServices.get().getStationInfo().getSentEvents();
        dialog("tips").getDialog().findViewById(R.id.the_text).performClick();
        assertEquals(events.size(), AppServices.get().getStationInfo().getSentEvents().size());

        // The test pauses and resumes the activity after turning analytics back on before it
        // expects an event.
        prefs.edit().putBoolean("useAnalytics", true).commit();
        // Pausing closes the log database, so the Log tab's first query must have been read.
        waitFor(() -> {
            // Looks for the Log tab fragment and waits until its list adapter holds a cursor;
            // returns false while the fragment is missing or the cursor is unset.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof LogBookFragment)
                    return ((CursorAdapter) ((LogBookFragment) f).logView.getListView().getAdapter()).getCursor() != null;
            return false;
        });
        controller.pause().resume();
        dialog("tips").getDialog().findViewById(R.id.the_text).performClick();
        List<AnalyticsEvent> after = AppServices.get().getStationInfo().getSentEvents();
        // The newest event comes from the tip tap, with action "WiseSayings".
        assertEquals("WiseSayings", after.get(after.size() - 1).get("action"));

        ((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        // Calling the installed handler directly sends a crash event without killing the test
        // thread. Its description starts with the thread name and the exception text.
        after = AppServices.get().getStationInfo().getSentEvents();
        AnalyticsEvent crash = after.get(after.size() - 1);
        assertEquals("true", crash.get("fatal"));
        assertTrue(crash.get("description"), crash.get("description").startsWith("Thread worker,Error java.lang.IllegalStateException: boom,"));
    }
}
