/*
 * Drives MainActivity under Robolectric to exercise the logbook from the user's side: each test
 * resets FreshProcess, starts StandIns, builds the activity and feeds a location fix, then works
 * only through the app's real views. Helpers open the new-log dialog, fill and save its form,
 * switch the pager to the Log tab, read the formatted list rows, and fire context-menu actions.
 * Results are checked against LogDatabase, the default shared preferences, toasts and the listed
 * rows. Asynchronous work is settled by idling the main looper or by polling a condition through
 * FreshProcess.waitFor. Preferences are changed mid-test to check that the form, the frequency
 * field and the list react to them.
 */
package com.fenveto.hamfinder;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenveto.hamfinder.dialogs.FrequencyEnterField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.StandIns;
import unnamed.CallSignDatabase;
import unnamed.GeoNamesDatabase;
import unnamed.LogDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logbook jobs, run through MainActivity: log from the dialog, checks on save, call-sign help,
 * the frequency field, quick and full edit, the Log tab and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookTest {
    /**
     * Built again before each test by launch; neverAskStaysWhenTheLogTabIsMadeAgain replaces it,
     * and every helper reads this field, so they follow the newest activity.
     */
    private MainActivity activity;
    /**
     * The default preferences the app itself reads, so keys committed here (deny_non_ham_bands,
     * frequency_units, delete_confirmation and others) reach the code under test.
     */
    private SharedPreferences prefs;

    /**
     * The order matters: process state is reset before preferences are read and StandIns start,
     * the activity exists before the fix is fed, and the test waits until the broker publishes
     * grid CN87uo, because a saved QSO copies the current grid (checked in the first test).
     */
    @Before
    public void launch() throws Exception {
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        StandIns.startAll(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FreshProcess.feedFix(47.6062, -122.3321, 10);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "CN87uo".equals(grid());
            }
        });
    }

    /**
     * Setting the default zone to null makes Java fall back to the system zone, undoing the
     * America/Los_Angeles default set in quickAndFullEditUpdateTheEntry so it cannot leak into
     * later tests.
     */
    @After
    public void stopStandIns() {
        StandIns.stopAll();
        TimeZone.setDefault(null);
    }

    /**
     * Returns the subject's current value, which may be null until the broker has published one;
     * the county wait checks for that.
     */
    private static Object subject(Broker.SubjectType type) {
        return Broker.getInstance().getSubject(type).getValue();
    }

    private static String grid() {
        return (String) Broker.getInstance().getSubject(Broker.SubjectType.GRID_SQUARE).getValue();
    }

    // ---- helpers: the app's own views, found the way a user finds them ----

    private void idle() {
        // Runs every task queued on the main looper, so posted UI work such as fragment
        // transactions and toasts has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition with a limit of 1000, for work that finishes off the main looper.
        FreshProcess.waitFor(1000, condition);
    }

    private DialogFragment dialog(String tag) {
        // Idling first lets pending fragment transactions commit, so a dialog just shown is found
        // and one just dismissed gives null.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View openNewLog() {
        // Clicks the options item as a user would; the form is the view of the dialog fragment
        // tagged simpleSubmitLog, and it stays open across saves.
        shadowOf(activity).clickMenuItem(R.id.menu_new_log);
        return dialog("simpleSubmitLog").getView();
    }

    private static EditText freqEdit(View form) {
        // The frequency field's first child is its current editor; in spinner mode that child is a
        // Spinner, so this cast holds only for number or text entry.
        return (EditText) ((FrequencyEnterField) form.findViewById(R.id.freq)).getChildAt(0);
    }

    /**
     * The mode goes into modeSelect as free text, which is how an unknown mode such as XYZ reaches
     * validation on save.
     */
    private void fill(View form, String call, String freq, String mode, String comment) {
        ((TextView) form.findViewById(R.id.call)).setText(call);
        freqEdit(form).setText(freq);
        ((TextView) form.findViewById(R.id.modeSelect)).setText(mode);
        ((TextView) form.findViewById(R.id.other)).setText(comment);
    }

    private void save(View form) {
        // button1 is the dialog's positive button; the embedded large-layout form saves through
        // submitLog instead.
        form.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * getAllIds lists the oldest QSO first: index 0 is W1AW after logging W1AW then DL1ABC, as the
     * first test asserts.
     */
    private LogDatabase log() {
        return Broker.getInstance().getLogDatabase();
    }

    private ListView logList() throws Exception {
        ((ViewPager) activity.findViewById(R.id.mainDisplay)).setCurrentItem(1);
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof LogBookFragment)
                return ((LogBookFragment) f).logView.getListView();
        // Reached when no LogBookFragment is attached after the pager switch.
        throw new AssertionError("no Log tab");
    }

    /** The texts of the listed rows, top to bottom, once every cell is formatted. */
    private List<List<String>> rows(final ListView list, final int count) throws Exception {
        // Each poll clears the list and re-reads it, so only the last, complete pass is returned;
        // for two QSOs in the default six columns it gives two lists of six strings.
        final List<List<String>> rows = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rows.clear();
                // Forcing a measure and a layout makes the ListView create its row children; the
                // 1080 by 1920 box fixes how many rows can be visible.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                for (int i = 0; i < list.getChildCount(); i++) {
                    ViewGroup row = (ViewGroup) list.getChildAt(i);
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < row.getChildCount(); c++) {
                        String text = ((TextView) row.getChildAt(c)).getText().toString();
                        // One empty cell fails the whole pass, since rows fill their cells after
                        // the row itself exists.
                        if (text.isEmpty()) return false;
                        cells.add(text);
                    }
                    rows.add(cells);
                }
                // Only visible children are counted, so rows below the laid-out box would not be
                // seen.
                return rows.size() == count;
            }
        });
        return rows;
    }

    private void contextAction(ListView list, int itemId, final int position) {
        // The adapter and row are captured before the menu item is built, so getMenuInfo reports
        // the same row, position and id the framework would hand over on a long press.
        final ListAdapter adapter = list.getAdapter();
        final View row = list.getChildAt(position);
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, adapter.getItemId(position));
            }
        };
        // Sending the item with FEATURE_CONTEXT_MENU routes it to the activity's context-item
        // handling; position is used both as a child index and as an adapter position, so the list
        // must not be scrolled.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        idle();
    }

    /**
     * Both QSOs go through one dialog form, which relies on the form clearing after each save; the
     * returned id is the older W1AW entry.
     */
    private long logTwo() {
        View form = openNewLog();
        fill(form, "W1AW", "14074", "CW", "first");
        save(form);
        fill(form, "DL1ABC", "7030", "RTTY", "second");
        save(form);
        dialog("simpleSubmitLog").dismiss();
        idle();
        return log().getAllIds().get(0);
    }

    // ---- the jobs ----

    @Test
    public void quickLogSavesTwoQsosThatTheLogTabLists() throws Exception {
        // Waits until the county subject is set and no longer contains "(?)", so the saved entry
        // carries the county asserted below.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object county = subject(Broker.SubjectType.COUNTY);
                return county != null && !county.toString().contains("(?)");
            }
        });
        View form = openNewLog();
        fill(form, "W1AW", "14074", "CW", "first");
        save(form);
        // The form clears for the next contact; frequency and mode are remembered.
        assertEquals("", ((TextView) form.findViewById(R.id.call)).getText().toString());
        // LastFreq is stored as a float in kHz, the same value typed into the field.
        assertEquals(14074f, prefs.getFloat("LastFreq", 0), 0.01);
        assertEquals("CW", prefs.getString("LastMode", null));
        fill(form, "DL1ABC", "7030", "RTTY", "second");
        save(form);

        LogDatabase.LogEntry first = log().getEntry(log().getAllIds().get(0));
        assertEquals("W1AW", first.callSign);
        assertEquals(14074, first.frequency, 1e-6);
        assertEquals("CW", first.mode);
        assertEquals("first", first.notes);
        assertEquals("CN87uo", first.gridSquare);
        // The entry keeps county, state and country as codes that GeoNamesDatabase turns back into
        // names.
        GeoNamesDatabase geo = GeoNamesDatabase.getInstance(activity);
        assertEquals("King County", geo.getCountyName(first.county));
        assertEquals("Washington", geo.getStateName(first.state));
        assertEquals("United States", geo.getCountryName(first.country));
        assertEquals(47.6062, first.lat, 1e-3);
        assertEquals(-122.3321, first.lng, 1e-3);

        // Default columns NUMBER, DATE, TIME, CALL, FREQUENCY, MODE, newest first.
        List<List<String>> rows = rows(logList(), 2);
        // Column 3 is CALL, 4 FREQUENCY and 5 MODE; a frequency of 7030 is shown as "7030.0".
        assertEquals("DL1ABC", rows.get(0).get(3));
        assertEquals("7030.0", rows.get(0).get(4));
        assertEquals("RTTY", rows.get(0).get(5));
        assertEquals("W1AW", rows.get(1).get(3));
        assertEquals("14074.0", rows.get(1).get(4));
        assertEquals("CW", rows.get(1).get(5));
    }

    @Test
    public void saveRefusesBlankCallUnknownModeAndOutOfBandFrequency() {
        // Each refused save leaves the form as it was, so the next fill only changes what the next
        // check needs.
        View form = openNewLog();
        fill(form, "", "14074", "CW", "");
        save(form);
        assertEquals(activity.getString(R.string.blank_call_not_valid), ShadowToast.getTextOfLatestToast());

        fill(form, "W1AW", "14074", "XYZ", "");
        save(form);
        assertEquals(activity.getString(R.string.invalid_mode), ShadowToast.getTextOfLatestToast());

        // Out of band with deny_non_ham_bands on (the default): a warning dialog, nothing saved.
        fill(form, "W1AW", "15000", "CW", "");
        save(form);
        // texts gathers every TextView text in the warning dialog, so the message is found
        // wherever the layout places it.
        View warning = dialog("warning").getView();
        assertTrue(texts(warning).contains(activity.getString(R.string.invalid_amateur_frequency_deny)));
        assertTrue(log().getAllIds().isEmpty());
        // The refused QSO stays in the form, which lets the save below retry it unchanged.
        assertEquals("W1AW", ((TextView) form.findViewById(R.id.call)).getText().toString());

        // With it off, only a toast warns and the QSO is saved.
        prefs.edit().putBoolean("deny_non_ham_bands", false).commit();
        save(form);
        assertEquals(activity.getString(R.string.invalid_amateur_frequency), ShadowToast.getTextOfLatestToast());
        // Exactly one entry, as each earlier attempt saved nothing.
        assertEquals(1, log().getAllIds().size());
    }

    @Test
    public void callSignHelpFlagsInvalidCallsNamesTheEntityAndSuggests() throws Exception {
        View form = openNewLog();
        final AutoCompleteTextView call = (AutoCompleteTextView) form.findViewById(R.id.call);
        TextView location = (TextView) form.findViewById(R.id.location);
        // Setting text runs the field's watcher at once, so the error and the location text can be
        // checked without idling.
        call.setText("12");
        assertEquals(activity.getString(R.string.invalid_callsign), call.getError());
        call.setText("JA1XYZ");
        assertNull(call.getError());
        assertEquals("Japan", location.getText().toString());

        fill(form, "K7ZZZ", "14074", "CW", "");
        save(form);
        // Suggestions come from the log and from the shipped callsign data.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.getAdapter() != null;
            }
        });
        List<String> fromLog = suggestions(call, "K7Z");
        assertTrue(fromLog.toString(), fromLog.contains("K7ZZZ"));
        List<String> fromData = suggestions(call, "W1A");
        assertTrue(fromData.toString(), fromData.contains("W1AW"));

        // The same station logged in other letter cases is one callsign with one count.
        fill(form, "k7zzz", "14074", "CW", "");
        save(form);
        // Column 0 of queryCallsigns is the callsign; finding K7ZZZ once after saving k7zzz shows
        // the lower-case call was merged into the existing one.
        Cursor all = CallSignDatabase.getInstance(activity).queryCallsigns();
        int listed = 0;
        while (all.moveToNext()) if (all.getString(0).equals("K7ZZZ")) listed++;
        all.close();
        assertEquals(1, listed);
        // Column 2 of the suggestion cursor holds the count; two saves of the same station give 2.
        Cursor found = ((CursorAdapter) call.getAdapter()).runQueryOnBackgroundThread("K7Z");
        assertTrue(found.moveToFirst());
        assertEquals(2, found.getInt(2));
        found.close();
    }

    /**
     * Runs the adapter's filter query directly on the test thread and maps each row through
     * convertToString, the text the dropdown would insert; the cursor is closed before returning.
     */
    private static List<String> suggestions(AutoCompleteTextView call, String prefix) {
        CursorAdapter adapter = (CursorAdapter) call.getAdapter();
        Cursor c = adapter.runQueryOnBackgroundThread(prefix);
        List<String> calls = new ArrayList<>();
        while (c.moveToNext()) calls.add(adapter.convertToString(c).toString());
        c.close();
        return calls;
    }

    @Test
    public void frequencyFieldKeepsKhzInEveryEntryModeAndUnit() {
        View form = openNewLog();
        FrequencyEnterField field = (FrequencyEnterField) form.findViewById(R.id.freq);
        prefs.edit().putString("frequency_units", "MHz").commit();
        freqEdit(form).setText("14.074");
        // getFreq is always in kHz: 14.074 typed in MHz gives 14074.
        assertEquals(14074, field.getFreq(), 1e-6);
        field.setFreq(7030);
        // 7030 kHz is shown in MHz as 7.03, with the trailing zero dropped.
        assertEquals("7.03", freqEdit(form).getText().toString());

        prefs.edit().putString("freq_enter_mode", "TEXT").commit();
        // TEXT mode switches the editor to the text input class so band labels can be typed.
        assertEquals(InputType.TYPE_CLASS_TEXT, freqEdit(form).getInputType() & InputType.TYPE_MASK_CLASS);
        freqEdit(form).setText("20m");
        assertEquals(14000, field.getFreq(), 1e-6);
        // A band label stays as it is when the units change.
        prefs.edit().putString("frequency_units", "kHz").commit();
        assertEquals(14000, field.getFreq(), 1e-6);
        freqEdit(form).setText("abc");
        // Text that is neither a number nor a band label puts the frequency error on the editor.
        assertEquals(activity.getString(R.string.invalid_amateur_frequency), freqEdit(form).getError());

        prefs.edit().putString("freq_enter_mode", "SPINNER").commit();
        // In spinner mode the first child becomes a Spinner of band labels; setFreq(7030) selects
        // 40m, and getFreq then returns 7000 for that band rather than the exact value.
        Spinner bands = (Spinner) field.getChildAt(0);
        field.setFreq(7030);
        assertEquals("40m", bands.getSelectedItem());
        assertEquals(7000, field.getFreq(), 1e-6);
    }

    @Test
    public void frequencyFieldShowsValuesInItsUnitsWhenItsTextFieldIsMade() {
        // A field made in number mode shows the last frequency.
        prefs.edit().putFloat("LastFreq", 7030f).commit();
        // A field built straight from the activity, in the default entry mode, starts from
        // LastFreq.
        assertEquals(7030, new FrequencyEnterField(activity).getFreq(), 1e-6);

        // A field made in spinner mode keeps its band when switched to number entry.
        prefs.edit().putString("freq_enter_mode", "SPINNER").commit();
        // Opening the form in spinner mode loads a band; switching to NUMBER afterwards must keep
        // that band's value, 7000.
        FrequencyEnterField field = (FrequencyEnterField) openNewLog().findViewById(R.id.freq);
        prefs.edit().putString("freq_enter_mode", "NUMBER").commit();
        assertEquals(7000, field.getFreq(), 1e-6);
    }

    @Test
    public void quickAndFullEditUpdateTheEntry() throws Exception {
        long id = logTwo();
        ListView list = logList();
        // Waiting for the rows makes the child views exist before the click below.
        rows(list, 2);
        // A row tap opens the quick editor with the entry loaded (row 1 is the older QSO).
        list.performItemClick(list.getChildAt(1), 1, id);
        View form = dialog("simpleEdit").getView();
        assertEquals("W1AW", ((TextView) form.findViewById(R.id.call)).getText().toString());
        assertEquals("first", ((TextView) form.findViewById(R.id.other)).getText().toString());
        ((TextView) form.findViewById(R.id.call)).setText("W1AX");
        save(form);
        assertEquals("W1AX", log().getEntry(id).callSign);
        // The quick editor dismisses itself after a successful save.
        assertNull(dialog("simpleEdit"));

        // The context menu's full edit opens the full editor; saving writes every field.
        rows(list, 2);
        contextAction(list, R.id.full_edit, 1);
        View full = dialog("fullEdit").getView();
        assertEquals("W1AX", ((TextView) full.findViewById(R.id.call)).getText().toString());
        // The number field shows the entry's database id.
        assertEquals("" + id, ((TextView) full.findViewById(R.id.number)).getText().toString());
        // The date and time pickers work in UTC, as the editor shows and stores the time, whatever the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        // Tapping the date field opens a picker dialog tagged dialog; find locates the DatePicker
        // inside its view tree.
        full.findViewById(R.id.date).performClick();
        View picker = dialog("dialog").getView();
        ((DatePicker) find(picker, DatePicker.class)).updateDate(2024, Calendar.MARCH, 9);
        picker.findViewById(android.R.id.button1).performClick();
        idle();
        full.findViewById(R.id.time).performClick();
        picker = dialog("dialog").getView();
        TimePicker clock = (TimePicker) find(picker, TimePicker.class);
        // The picker's starting hour must equal the first two characters of the time field, so
        // both show the same zone.
        assertEquals(((TextView) full.findViewById(R.id.time)).getText().toString().substring(0, 2), String.format("%02d", clock.getHour()));
        clock.setHour(18);
        clock.setMinute(45);
        picker.findViewById(android.R.id.button1).performClick();
        idle();
        // Leaving the position fields looks the place up.
        TextView lat = (TextView) full.findViewById(R.id.lat);
        lat.setText("43.6532");
        ((TextView) full.findViewById(R.id.lng)).setText("-79.3832");
        // Focusing lat and then lng makes lat lose focus, which triggers the place lookup; both
        // coordinates are set first, and the state fills in asynchronously.
        lat.requestFocus();
        full.findViewById(R.id.lng).requestFocus();
        final TextView state = (TextView) full.findViewById(R.id.state);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Ontario".equals(state.getText().toString());
            }
        });
        assertEquals("Canada", ((TextView) full.findViewById(R.id.country)).getText().toString());
        ((TextView) full.findViewById(R.id.grid)).setText("FN03hp");
        ((TextView) full.findViewById(R.id.other)).setText("edited");
        save(full);
        LogDatabase.LogEntry entry = log().getEntry(id);
        assertEquals("FN03hp", entry.gridSquare);
        assertEquals(43.6532, entry.lat, 1e-4);
        assertEquals("Canada", GeoNamesDatabase.getInstance(activity).getCountryName(entry.country));
        // Reading the stored millis in UTC and formatting with %tF %<tR (the second reusing the
        // same argument) gives 2024-03-09 18:45 only when the pickers stored UTC, despite the Los
        // Angeles default.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(entry.time);
        assertEquals("2024-03-09 18:45", String.format("%tF %<tR", utc));
        assertEquals("edited", entry.notes);
        assertEquals("W1AX", entry.callSign);
    }

    @Test
    @Config(qualifiers = "large")
    public void embeddedFormLogsAndEditsInPlace() throws Exception {
        // The large layout embeds the form, so the New log menu item is hidden.
        RoboMenu menu = new RoboMenu(activity);
        // The large qualifier loads the large layout, in which the form is part of the activity.
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_new_log).isVisible());
        View form = activity.findViewById(R.id.simpleLogEnter);
        fill(form, "W1AW", "14074", "CW", "first");
        form.findViewById(R.id.submitLog).performClick();
        idle();
        long id = log().getAllIds().get(0);

        ListView list = logList();
        rows(list, 1);
        // On this layout a row tap loads the entry into the embedded form rather than opening a
        // dialog.
        list.performItemClick(list.getChildAt(0), 0, id);
        idle();
        assertEquals("W1AW", ((TextView) form.findViewById(R.id.call)).getText().toString());
        ((TextView) form.findViewById(R.id.call)).setText("W1AX");
        form.findViewById(R.id.submitLog).performClick();
        idle();
        assertEquals("W1AX", log().getEntry(id).callSign);
        // One entry afterwards shows the submit updated the loaded QSO instead of adding a second.
        assertEquals(1, log().getAllIds().size());
        // The embedded form stays in the layout, cleared for the next contact.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.simpleLogEnter).isAdded());
        assertEquals("", ((TextView) form.findViewById(R.id.call)).getText().toString());

        // Saving an edit whose entry was deleted meanwhile is refused.
        list.performItemClick(list.getChildAt(0), 0, id);
        contextAction(list, R.id.delete, 0);
        dialog("DeleteConfirmation").getView().findViewById(android.R.id.button1).performClick();
        form.findViewById(R.id.submitLog).performClick();
        idle();
        assertTrue(log().getAllIds().isEmpty());
    }

    @Test
    public void headerTapSortsTheLog() throws Exception {
        logTwo();
        ListView list = logList();
        assertEquals("DL1ABC", rows(list, 2).get(0).get(3));
        // The header row sits beside the list under R.id.header; its first child holds one
        // TextView per shown column, in column order.
        ViewGroup header = (ViewGroup) ((ViewGroup) ((View) list.getParent()).findViewById(R.id.header)).getChildAt(0);
        // The arrow follows the order shown: newest first is descending.
        assertTrue(((TextView) header.getChildAt(0)).getText().toString().endsWith("\u25bc"));
        header.getChildAt(3).performClick();   // CALL
        waitFor(() -> "W1AW".equals(rows(list, 2).get(0).get(3)));
        header.getChildAt(3).performClick();   // again: the other direction
        waitFor(() -> "DL1ABC".equals(rows(list, 2).get(0).get(3)));
        assertTrue(((TextView) header.getChildAt(3)).getText().toString().endsWith("\u25b2"));
    }

    @Test
    public void otherColumnsRebuildTheRowsAndCloseTheOldCursor() throws Exception {
        logTwo();
        ListView list = logList();
        rows(list, 2);
        // The adapter's cursor is kept so the test can see it was closed once the column change
        // swapped in a new one.
        Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
        // As many columns as rows.
        prefs.edit().putString("logbook_columns", "CALL,MODE").commit();
        // Changing logbook_columns rebuilds the rows to the listed columns, so the top row becomes
        // just call and mode.
        waitFor(() -> List.of("DL1ABC", "RTTY").equals(rows(list, 2).get(0)));
        assertTrue(before.isClosed());
    }

    @Test
    public void deleteAsksFirstUnlessConfirmationIsOff() throws Exception {
        long older = logTwo();
        ListView list = logList();
        rows(list, 2);
        // With the default setting, delete shows a confirmation dialog; the entry goes only after
        // its positive button is pressed.
        contextAction(list, R.id.delete, 1);
        dialog("DeleteConfirmation").getView().findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(log().getAllIds().contains(older));
        assertEquals(1, rows(list, 1).size());

        // A timed window: deletes at once, and the deadline is stored.
        prefs.edit().putString("delete_confirmation", "5min").commit();
        // Choosing a timed window stores a deadline in the future at once, so deletes within it
        // skip the dialog.
        assertTrue(prefs.getLong("deleteTimeInMillis", 0) > System.currentTimeMillis());
        contextAction(list, R.id.delete, 0);
        assertNull(dialog("DeleteConfirmation"));
        assertTrue(log().getAllIds().isEmpty());
    }

    @Test
    public void neverAskStaysWhenTheLogTabIsMadeAgain() throws Exception {
        long older = logTwo();
        prefs.edit().putString("delete_confirmation", "NEVER").commit();
        // A second activity is built on the same preferences; the value must survive the Log tab
        // being made again.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("NEVER", prefs.getString("delete_confirmation", null));
        ListView list = logList();
        rows(list, 2);
        contextAction(list, R.id.delete, 1);
        assertNull(dialog("DeleteConfirmation"));
        assertFalse(log().getAllIds().contains(older));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none is found.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Depth-first, in tree order; buttons are included, since Button extends TextView.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
