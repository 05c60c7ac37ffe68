/*
 * Tests the export screen, ADIF file writing, eQSL and LoTW uploads, and LoTW certificate import,
 * all under Robolectric. Each test starts from FreshProcess.reset and reaches the export screen
 * the way a user does, by clicking the drawer row and building WriteADIF from the intent that
 * click started. Background work is awaited by polling: waitFor idles the main looper between
 * checks, and shown idles once before looking up a fragment. The eQSL and LoTW server objects are
 * kept in fields so tearDown can stop whichever ones a test started.
 */
package unnamed;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.FreshProcess;
import com.fenveto.hamfinder.LogBookFragment;
import com.fenveto.hamfinder.MainActivity;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.export.WriteADIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.EqslServer;
import standin.LotwServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ADIF export, eQSL and LoTW upload, each started from the screen the app opens for it. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;
    /**
     * Stays null unless a test starts an eQSL server; tearDown checks for that.
     */
    private EqslServer eqsl;
    private LotwServer lotw;

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // External storage is marked as mounted, because the tests read and check HamFinder.adi
        // under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (eqsl != null) eqsl.stop();
        if (lotw != null) lotw.stop();
    }

    /**
     * Walks the drawer adapter until it finds the item equal to the export_to_adif string. The
     * loop has no upper bound, so it depends on that row being present. The click's id argument is
     * the position itself.
     */
    private WriteADIF openExportScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        int position = 0;
        while (!main.getString(R.string.export_to_adif).equals(drawer.getAdapter().getItem(position))) position++;
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // The drawer click only records an intent with Robolectric, so the WriteADIF activity is
        // built from that recorded intent instead of being started by the system.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WriteADIF.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WriteADIF.class, started).setup().get();
    }

    private void grantUpgrades() {
        // Unlocks the general_upgrades add-on by activating it directly through the store's
        // provider, without any purchase flow.
        Broker.getInstance().getStore().provider.addAndActivate("general_upgrades");
    }

    /**
     * Inserts two contacts. W1AW is RTTY at 14070.15 with the comment "ft8 test", a state but no
     * county. DL1ABC is CW at 7030 with county CT003 and an empty comment.
     */
    private LogDatabase logTwoQsos() {
        LogDatabase log = Broker.getInstance().getLogDatabase();
        assertTrue(log.insertQso("W1AW", 14070.15, "ft8 test", "FN31", null, "CT", "US", 41.7, -72.7, "RTTY"));
        assertTrue(log.insertQso("DL1ABC", 7030, "", "FN31", "CT003", "CT", "US", 41.8, -72.6, "CW"));
        return log;
    }

    /**
     * Polls up to 400 times, idling the main looper and then sleeping 25 ms each time, which is
     * about 10 seconds. A final idle and assertTrue turn a timeout into an assertion failure.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private static Fragment shown(WriteADIF w, String tag) {
        // Idling first lets pending fragment transactions commit, so a dialog shown just before
        // this call can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return w.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Searches depth first for a Button whose text equals the string resource. It returns null
     * when none matches, and the callers would then fail with a NullPointerException on
     * performClick.
     */
    private static Button button(View root, int text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(text)))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void exportScreenListsTheLogAndOpensTheEditors() throws Exception {
        WriteADIF w = openExportScreen();
        logTwoQsos();
        LogBookFragment log = (LogBookFragment) w.getSupportFragmentManager().findFragmentById(R.id.log);
        assertEquals(LogBookFragment.Mode.ERROR_CHECK, log.getArguments().getSerializable("mode"));
        final ListView rows = (ListView) log.getView().findViewById(android.R.id.list);
        // The rows load off the main thread, so the test waits until the adapter exists and holds
        // both contacts.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        final View row = rows.getAdapter().getView(0, null, rows);
        final long id = rows.getAdapter().getItemId(0);
        rows.performItemClick(row, 0, id);
        assertTrue(shown(w, "simpleEdit") instanceof SimpleLogEntryDialog);
        // The anonymous subclass supplies the context-menu info a long press would carry. It
        // points at row 0 and its id, so the fragment knows which contact to edit.
        log.onContextItemSelected(new RoboMenuItem(R.id.full_edit) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, id);
            }
        });
        assertTrue(shown(w, "fullEdit") instanceof FullQsoEditFragment);
    }

    @Test
    public void unpaidGatedActionsShowTheirPrompts() {
        WriteADIF w = openExportScreen();
        // The View argument is a click handler's parameter; null is passed because no real view is
        // being clicked.
        w.generateAdif(null);
        assertTrue(shown(w, "PurchaseUpgradeForAdif") instanceof AddOnPurchaseDialog);
        w.electronicQsl(null);
        assertTrue(shown(w, "PurchaseUpgradeForQsl") instanceof AddOnPurchaseDialog);

        prefs.edit().putBoolean("showPurchaseUpgradeForADIF", false).putBoolean("showPurchaseUpgradeForQSL", false).commit();
        w.generateAdif(null);
        assertEquals(w.getString(R.string.needPurchaseForAdifShort), ShadowToast.getTextOfLatestToast());
        w.electronicQsl(null);
        assertEquals(w.getString(R.string.needPurchaseForQslShort), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(w.getExternalFilesDir(null), "HamFinder.adi").exists());
    }

    @Test
    public void adifExportWritesEveryQsoAndOffersTheFile() throws Exception {
        // The user call sign set here is expected back as STATION_CALLSIGN:4 in every record.
        prefs.edit().putString("userCallSign", "AB1C").commit();
        final WriteADIF w = openExportScreen();
        grantUpgrades();
        logTwoQsos();
        w.generateAdif(null);
        // The activity finishing marks the end of the export.
        waitFor(() -> w.isFinishing());

        File file = new File(w.getExternalFilesDir(null), "HamFinder.adi");
        String adif = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A single <EOH> splits the file into two parts: the header and the records.
        String[] parts = adif.split("<EOH>");
        assertEquals(2, parts.length);
        // An ADIF field is written as <NAME:length>value; the 5 here is the length of "3.0.4".
        assertTrue(parts[0].contains("<ADIF_VER:5>3.0.4"));
        String[] records = parts[1].split("<EOR>");
        // Two <EOR> markers give three parts, because split keeps the non-empty text after the
        // last marker; only trailing empty strings are dropped.
        assertEquals(3, records.length);
        // The frequency is stored in kHz but exported in MHz. For example, 14070.15 becomes
        // 14.07015, which is 8 characters, and the trailing newline checks that nothing more
        // follows. Other fields follow the same rule, such as CALL:4 for W1AW.
        assertTrue(records[0].contains("<CALL:4>W1AW") && records[0].contains("<FREQ:8>14.07015\n")
                && records[0].contains("<BAND:3>20m") && records[0].contains("<MODE:4>RTTY")
                && records[0].contains("<STATION_CALLSIGN:4>AB1C") && records[0].contains("<COMMENT:8>ft8 test"));
        assertTrue(records[1].contains("<CALL:6>DL1ABC") && records[1].contains("<BAND:3>40m")
                && records[1].contains("<MODE:2>CW"));

        // The export hands the file over through a chooser wrapping an ACTION_SEND intent whose
        // stream extra is the file's Uri.
        Intent chooser = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void adifExportKeepsAQsoOutsideTheBandsWithoutItsBand() throws Exception {
        final WriteADIF w = openExportScreen();
        grantUpgrades();
        // Saved while "deny_non_ham_bands" is off: only warned, so such QSOs are in the log.
        assertTrue(Broker.getInstance().getLogDatabase().insertQso("W1AW", 3000, "", "FN31", null, "CT", "US", 41.7, -72.7, "PHONE"));
        w.generateAdif(null);
        waitFor(() -> w.isFinishing());
        String adif = new String(Files.readAllBytes(new File(w.getExternalFilesDir(null), "HamFinder.adi").toPath()), StandardCharsets.UTF_8);
        String record = adif.split("<EOH>")[1];
        // Here 3000 kHz is exported as 3.0 MHz, three characters long. The PHONE mode is expected
        // to come out as FM, and because 3000 falls outside every band, no BAND field is written
        // at all.
        assertTrue(record.contains("<FREQ:3>3.0") && record.contains("<MODE:2>FM") && !record.contains("<BAND:"));
    }

    @Test
    public void eqslUploadAsksForCredentialsThenAddsTheQsos() throws Exception {
        // The server accepts only AB1C with the password "right". The preferences start with
        // "wrong", so the first upload attempt must be rejected.
        eqsl = EqslServer.start();
        eqsl.addAccount("AB1C", "right");
        prefs.edit().putString("eqsl-upload-url", eqsl.url()).putString("eqsl-username", "AB1C")
                .putString("eqsl-password", "wrong").commit();
        // A second visit to the export screen gets the prompts, not the first, finished one.
        openExportScreen().finish();
        final WriteADIF w = openExportScreen();
        grantUpgrades();
        final LogDatabase log = logTwoQsos();

        // A wrong password brings the credentials prompt; what is typed there is stored.
        w.electronicQsl(null);
        waitFor(() -> shown(w, "eqsl-username-dialog-tag") != null);
        // No records reach the server while the credentials are wrong.
        assertTrue(eqsl.records().isEmpty());
        View prompt = ((DialogFragment) shown(w, "eqsl-username-dialog-tag")).getView();
        ((EditText) prompt.findViewById(android.R.id.text1)).setText("AB1C");
        ((EditText) prompt.findViewById(android.R.id.text2)).setText("right");
        // The two EditTexts with ids text1 and text2 take the user name and password. Clicking OK
        // has to save the new password into eqsl-password.
        button(prompt, android.R.string.ok).performClick();
        assertEquals("right", prefs.getString("eqsl-password", null));
        // Without a LoTW certificate the install instructions come up.
        assertTrue(shown(w, "LotwInstructions") instanceof InstructionsDialog);

        // The second upload uses the stored credentials. The wait ends once the log reports no
        // contacts left unexported to eQSL.
        w.electronicQsl(null);
        waitFor(() -> log.getUnexportedEqslIds().isEmpty());
        List<Map<String, String>> added = eqsl.records();
        // The server must receive the contacts in insertion order, W1AW first.
        assertEquals(2, added.size());
        assertEquals("W1AW", added.get(0).get("CALL"));
        assertEquals("DL1ABC", added.get(1).get("CALL"));
        waitFor(() -> w.getString(R.string.electronic_qsl_upload_complete).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Runs the JDK keytool from java.home to create a 2048-bit RSA PKCS12 keystore. It holds one
     * key under the alias lotw, valid for 365 days, and uses the same password for the store and
     * the key. The AB1C in the dname is the call sign the certificate tests later expect the app
     * to read back.
     */
    private File makeCertificate(String password) throws Exception {
        File p12 = new File(app.getCacheDir(), "test-lotw.p12");
        // Any old keystore is deleted first, so keytool creates a new file instead of adding to
        // one left by an earlier run.
        p12.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", password, "-keypass", password, "-alias", "lotw", "-validity", "365",
                "-dname", "CN=Test Operator, OID.1.3.6.1.4.1.12348.1.1=AB1C").inheritIO().start();
        // inheritIO sends keytool's output to the test console. An exit code other than 0 fails
        // the test before the file is used.
        assertEquals(0, p.waitFor());
        return p12;
    }

    @Test
    public void openingACertificateAsksForItsPasswordAndStoresIt() throws Exception {
        // MainActivity is opened with an ACTION_VIEW intent of type application/x-pkcs12, the same
        // path as opening a certificate file from outside the app.
        File p12 = makeCertificate("secret");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(p12), "application/x-pkcs12");
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LotwCertificateDialog dialog = (LotwCertificateDialog) main.getSupportFragmentManager().findFragmentByTag("LotwCertificate");
        assertNotNull(dialog);
        TextView call = (TextView) dialog.getView().findViewById(R.id.callSign);
        // Before any password is entered, the call sign field shows wrongPassword, and a password
        // dialog tagged "dialog" is showing.
        assertEquals(main.getString(R.string.wrongPassword), call.getText().toString());

        PasswordDialog password = (PasswordDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) password.getView().findViewById(android.R.id.edit)).setText("secret");
        button(password.getView(), android.R.string.ok).performClick();
        // With the right password, the call sign AB1C is read from the certificate, and the start
        // date field is filled in.
        assertEquals("AB1C", call.getText().toString());
        assertFalse(((TextView) dialog.getView().findViewById(R.id.startDate)).getText().toString().isEmpty());
        button(dialog.getView(), android.R.string.ok).performClick();
        // Confirming the certificate dialog stores the call sign and password. It also copies the
        // file to a location relative to getFilesDir and saves an end date that lies in the
        // future.
        assertEquals("AB1C", prefs.getString("lotw-cert-callsign", null));
        assertEquals("secret", prefs.getString("lotw-cert-password", null));
        assertTrue(new File(app.getFilesDir(), prefs.getString("lotw-cert-location", "")).exists());
        assertTrue(prefs.getLong("lotw-cert-end-date", 0) > System.currentTimeMillis());
    }

    @Test
    public void aCertificateThatCannotBeOpenedClosesItsDialog() {
        // gone.p12 is never created, so opening it fails and no certificate dialog may remain.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(app.getCacheDir(), "gone.p12")), "application/x-pkcs12");
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LotwCertificate"));
    }

    @Test
    public void lotwUploadSignsTheQsosAndTheStandInAcceptsThem() throws Exception {
        lotw = LotwServer.start();
        File p12 = makeCertificate("secret");
        // The keystore is copied under the file name given in lotw-cert-location, so the app finds
        // it without going through the import dialog.
        Files.copy(p12.toPath(), new File(app.getFilesDir(), "LOTW-AB1C.p12").toPath());
        prefs.edit().putString("lotw-upload-url", lotw.url()).putString("lotw-cert-callsign", "AB1C")
                .putString("lotw-cert-password", "secret").putString("lotw-cert-location", "LOTW-AB1C.p12")
                .putLong("lotw-cert-start-date", 0).putLong("lotw-cert-end-date", System.currentTimeMillis() + 86400000L)
                .commit();
        final WriteADIF w = openExportScreen();
        grantUpgrades();
        final LogDatabase log = logTwoQsos();
        // One station location each: country, state (W1AW) and county (DL1ABC) level.
        assertTrue(log.insertQso("K1ABC", 3560, "", "FN31", null, null, "US", 41.7, -72.7, "CW"));
        // Saved outside the bands (allowed with a warning): left out, the others still go.
        assertTrue(log.insertQso("N0OFF", 3000, "", "FN31", null, "CT", "US", 41.7, -72.7, "CW"));

        w.electronicQsl(null);
        // Four contacts are logged but only three must arrive, since N0OFF at 3000 kHz is left
        // out.
        waitFor(() -> lotw.contacts().size() == 3);
        // getGridSquares, taken across every date from the epoch to Long.MAX_VALUE milliseconds,
        // must return no entries before the received contacts are checked.
        waitFor(() -> log.getGridSquares(new java.util.Date(0), new java.util.Date(Long.MAX_VALUE)).length == 0);
        // Each QSO is signed once, under the station of its own location, with the certificate's call.
        Set<String> calls = new HashSet<>();
        for (Map<String, String> contact : lotw.contacts()) {
            assertEquals("AB1C", contact.get("STATION_CALL"));
            calls.add(contact.get("CALL"));
        }
        assertEquals(new HashSet<>(Arrays.asList("W1AW", "DL1ABC", "K1ABC")), calls);
    }
}
