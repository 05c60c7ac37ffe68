/*
 * Robolectric tests for the shared dialogs, each shown from Host, an activity that implements
 * every listener those dialogs call back on. Host records each callback as a short string in call
 * order and keeps the last reported date, so tests can check both order and arguments. The helpers
 * drain the main looper, find a dialog fragment by its tag and press a button by view id. button1
 * and button2 are the standard positive and negative alert buttons. The tests cover a confirm
 * dialog and a warning with a "show again" check box, date and time pickers applied to a starting
 * moment, password and credentials prompts, and a paged instructions dialog.
 */
package com.fenveto.hamfinder;

import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.BaseConfirmDialog;
import unnamed.CredentialsDialogListener;
import unnamed.DateListener;
import unnamed.DatePickerFragment;
import unnamed.InstructionsDialog;
import unnamed.LayoutFragment;
import unnamed.PasswordDialog;
import unnamed.PasswordListener;
import unnamed.PromptDialogBuilder;
import unnamed.TimePickerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shared dialogs, shown from an activity that listens as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class ShellDialogsTest {
    /**
     * Public and static so Robolectric can create it by reflection.
     */
    public static class Host extends FragmentActivity implements DateListener, PasswordListener, CredentialsDialogListener {
        /**
         * Indexes into this list are asserted, so every callback appends exactly one entry in the
         * order it fires.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Set only by onDateSelected, which both the date and the time picker report through.
         */
        Date date;

        @Override public void onDateSelected(int id, Date d) { calls.add("date " + id); date = d; }
        /**
         * Records just the request code; the date passed on dismissal is ignored.
         */
        @Override public void onDateDismissed(int id, Date d) { calls.add("dateDismissed " + id); }
        @Override public void onPasswordEntered(int id, String pw) { calls.add("password " + id + " " + pw); }
        @Override public void onPasswordCancelled(int id, String tag) { calls.add("passwordCancelled " + id + " " + tag); }
        @Override public void saveEqslCredentials(int code, String user, String pw) { calls.add("save " + code + " " + user + " " + pw); }
        /**
         * Records only the code, so a stray dismissal after a save would show up as an extra list
         * entry.
         */
        @Override public void onCredentialsDismissed(int code, String user, String pw) { calls.add("dismissed " + code); }
    }

    /**
     * Rebuilt before every test by launch(), so callback lists never carry over between tests.
     */
    private Host host;

    @Before
    public void launch() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Draining first commits pending fragment transactions, so a just-shown dialog is found and a
     * just-closed one is gone. Returns null when no fragment has the tag, which is how the tests
     * assert that a dialog closed.
     */
    private View shown(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog().getWindow().getDecorView();
    }

    /**
     * Draining after the click lets the dialog's dismissal commit before the next lookup.
     */
    private void click(String tag, int button) {
        shown(tag).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void confirmAndWarningDialogs() {
        // With no tag set, the builder shows the dialog under "dialog", the tag looked up below.
        BaseConfirmDialog.create(host, host.getSupportFragmentManager()).setMessage(R.string.warningDialog).setRequestCode(0).show();
        // The message view is found by position: the first child of the positive button's
        // grandparent. This ties the check to the alert layout's structure.
        assertTrue(((TextView) ((android.view.ViewGroup) shown("dialog").findViewById(android.R.id.button1).getParent().getParent()).getChildAt(0))
                .getText().toString().startsWith("Do not use"));
        click("dialog", android.R.id.button1);
        assertNull(shown("dialog"));

        // The check box is the "show again" preference: unticking it turns the warning off.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("warn", true).commit();
        LayoutFragment.createWarning(R.string.warningDialog, "warn").show(host.getSupportFragmentManager(), "warning");
        CheckBox box = (CheckBox) shown("warning").findViewById(android.R.id.checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        // The preference is already false before the dialog is closed, so the box writes through
        // on each click.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("warn", true));
        click("warning", android.R.id.button1);
        assertNull(shown("warning"));
    }

    @Test
    public void dateAndTimePickersChangeOnlyTheirPart() {
        Calendar start = Calendar.getInstance();
        // Calendar months are zero-based constants. The start time keeps hour 10 and minute 30,
        // which the checks below expect to survive the date change.
        start.set(2020, Calendar.MARCH, 4, 10, 30, 0);
        DatePickerFragment.createBuilder(host, host.getSupportFragmentManager()).setDate(start.getTime())
                .setTitle(R.string.tips).setRequestCode(102).show();
        ((DatePicker) ((android.view.ViewGroup) shown("dialog").findViewById(android.R.id.button1).getParent().getParent()).getChildAt(1))
                .updateDate(2021, Calendar.JUNE, 7);
        click("dialog", android.R.id.button1);
        Calendar got = Calendar.getInstance();
        got.setTime(host.date);
        assertEquals("date 102", host.calls.get(0));
        // Year and day come from the picker while hour 10 comes from the start, showing that the
        // date picker replaces only the date part. The month is not checked.
        assertEquals(2021, got.get(Calendar.YEAR));
        assertEquals(7, got.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, got.get(Calendar.HOUR_OF_DAY));

        // The time builder starts from the original start moment, not from the date just picked.
        TimePickerFragment.createTimeBuilder(host, host.getSupportFragmentManager()).setDate(start.getTime())
                .set24Hour(true).setRequestCode(1002).setTag("time").show();
        TimePicker picker = (TimePicker) ((android.view.ViewGroup) shown("time").findViewById(android.R.id.button1).getParent().getParent()).getChildAt(0);
        assertTrue(picker.is24HourView());
        // setHour and setMinute need API 23 or later.
        picker.setHour(22);
        picker.setMinute(5);
        click("time", android.R.id.button1);
        got.setTime(host.date);
        // Day 4 is the start's day, not the 7 picked earlier, so the time picker keeps the date of
        // its own start and changes only hour and minute.
        assertEquals(4, got.get(Calendar.DAY_OF_MONTH));
        assertEquals(22, got.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, got.get(Calendar.MINUTE));

        DatePickerFragment.createBuilder(host, host.getSupportFragmentManager()).setDate(start.getTime()).setRequestCode(103).show();
        // The negative button reports a dismissal with the request code. The entry is at index 2
        // because the date pick and the time pick already added entries 0 and 1.
        click("dialog", android.R.id.button2);
        assertEquals("dateDismissed 103", host.calls.get(2));
    }

    @Test
    public void passwordAndCredentialsDialogs() {
        PasswordDialog.createBuilder(host, host.getSupportFragmentManager()).setTitle(R.string.enter_certificate_password)
                .setPositiveText(android.R.string.ok).setNegativeText(android.R.string.cancel).setRequestCode(5).show();
        ((EditText) shown("dialog").findViewById(android.R.id.edit)).setText("secret");
        click("dialog", android.R.id.button1);
        // Set up with only a request code and tag; cancelling it passes the tag "pw" to
        // onPasswordCancelled.
        PasswordDialog.createBuilder(host, host.getSupportFragmentManager()).setRequestCode(6).setTag("pw").show();
        click("pw", android.R.id.button2);

        PromptDialogBuilder.createBuilder(host, host.getSupportFragmentManager()).setTag("eqsl-username-dialog-tag")
                .setRequestCode(2).setMessage(R.string.enter_eqsl_usn_pwd)
                .setPositiveText(android.R.string.ok).setNegativeText(R.string.dont_have).show();
        ((EditText) shown("eqsl-username-dialog-tag").findViewById(android.R.id.text1)).setText("N0CALL");
        ((EditText) shown("eqsl-username-dialog-tag").findViewById(android.R.id.text2)).setText("pw");
        click("eqsl-username-dialog-tag", android.R.id.button1);
        // Comparing the whole list also proves no extra callbacks fired, such as a dismissal after
        // the credentials were saved.
        assertEquals(List.of("password 5 secret", "passwordCancelled 6 pw", "save 2 N0CALL pw"), host.calls);
    }

    @Test
    public void instructionsShowOnePageAtATime() {
        // Two layouts mean two pages: the first positive press moves to page two under the same
        // tag, and the press on the last page closes the dialog.
        InstructionsDialog.newInstance(new int[]{R.layout.lotw_install_certificate_instructions, R.layout.lotw_install_certificate_instructions_2})
                .show(host.getSupportFragmentManager(), "LotwInstructions");
        click("LotwInstructions", android.R.id.button1);
        View second = shown("LotwInstructions");
        click("LotwInstructions", android.R.id.button1);
        // Checked after the second click so the page-two lookup is not disturbed between the two
        // presses.
        assertTrue(second != null);
        assertNull(shown("LotwInstructions"));
    }
}
