/*
 * Hosts the log book in error-check mode and offers two actions on it, both available only when
 * Broker permits "general_upgrades". One exports every log entry as an ADIF file; the other
 * uploads through each QslUploader. The export runs in ExportTask off the UI thread: it writes the
 * header, then one record per database id while moving the progress bar, and on success offers the
 * file to a share chooser and closes the activity. Tapping a log row opens a simple or full edit
 * dialog. userCallSign follows the preference, so each export uses the current station call sign.
 */
package com.fenveto.hamfinder.export;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.LogBookFragment;
import com.fenveto.hamfinder.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AddOnPurchaseDialog;
import unnamed.AppServices;
import unnamed.CredentialsDialogListener;
import unnamed.EqslUploader;
import unnamed.FrequencyValidator;
import unnamed.FullQsoEditFragment;
import unnamed.LatLongRow;
import unnamed.LogDatabase;
import unnamed.LotwUploader;
import unnamed.QslUploader;
import unnamed.SimpleLogEntryDialog;

/**
 * Exports the log book as an ADIF file and uploads electronic QSLs.
 */
public class WriteADIF extends FragmentActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, CredentialsDialogListener, LogBookFragment.ActionListener {

    /**
     * ADIF fields carry their own length, so the newline after each one only makes the file easier
     * to read.
     */
    private static boolean writeNewlines = true;
    /**
     * Static and shared by every instance and by the static writers; onCreate sets their time
     * zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
    /**
     * Only "PHONE" is changed: it becomes "SSB" where isSsbBand accepts the band, otherwise "FM".
     * Every other mode is written as stored.
     */
    private static String resolveMode(String mode, FrequencyValidator.Band band) {
        String retVal = mode;
        if (mode.equals("PHONE")) {
            if (FrequencyValidator.isSsbBand(band)) {
                retVal = "SSB";
            } else {
                retVal = "FM";
            }
        }
        return retVal;
    }
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private String userCallSign;
    private QslUploader[] exporters;

    /**
     * Reads the app label through its resource id from the application info.
     */
    public static String getAppName(Context c) {
        return c.getString(c.getApplicationInfo().labelRes);
    }

    /**
     * The header fields end with <EOH>, which must come before the first record. PROGRAMID is the
     * app name with "_ANDROID" appended.
     */
    public static void writeHeader(BufferedOutputStream out, Context c) throws IOException {
        writeField(out, "ADIF_VER", "3.0.4");
        writeField(out, "CREATED_TIMESTAMP", timestampFormat.format(new Date()));
        writeField(out, "PROGRAMID", getAppName(c) + "_ANDROID");
        writeField(out, "PROGRAMVERSION", getAppVersion(c));
        out.write("<EOH>\n".getBytes());
    }

    /**
     * Writes one contact and ends it with <EOR>; the same callsign goes into STATION_CALLSIGN for
     * every record.
     */
    public static void writeRecord(BufferedOutputStream out, LogDatabase.LogEntry e, String callsign) throws IOException {
        // Times are written as GMT
        writeField(out, "TIME_OFF", timeFormat.format(new Date(e.time)));
        // TIME_OFF and TIME_ON both come from e.time, so each contact gets the same start and end
        // time.
        writeField(out, "TIME_ON", timeFormat.format(new Date(e.time)));
        writeField(out, "QSO_DATE", dateFormat.format(new Date(e.time)));
        writeField(out, "CALL", e.callSign);
        // The stored frequency is divided by 1000, so 14200.0 is written as "14.2".
        writeField(out, "FREQ", "" + (e.frequency / 1000.0));
        // A frequency outside the bands (saved while "deny_non_ham_bands" is off) has no BAND
        FrequencyValidator.Band band = FrequencyValidator.isAmateurFrequency(e.frequency) ? FrequencyValidator.getBand(e.frequency) : null;
        if (band != null) writeField(out, "BAND", FrequencyValidator.getBandName(band));
        writeField(out, "MY_LAT", LatLongRow.formatLatitude(e.lat));
        writeField(out, "MY_LNG", LatLongRow.formatLongitude(e.lng));
        writeField(out, "MY_GRIDSQUARE", e.gridSquare);
        // The band found above, which may be null, decides how a "PHONE" mode is written.
        writeField(out, "MODE", resolveMode(e.mode, band));
        writeField(out, "STATION_CALLSIGN", callsign);
        writeField(out, "COMMENT", e.notes);
        out.write("<EOR>\n".getBytes());
    }

    /**
     * Fields with an empty value are left out entirely. Otherwise a field is written as its name,
     * the value's length and the value, so key "CALL" with value "ABC" becomes "<CALL:3>ABC".
     */
    private static void writeField(BufferedOutputStream out, String key, String value) throws IOException {
        int len = value.length();
        if (len > 0) {
            out.write(String.format(Locale.US, "<%s:%d>%s", key, len, value).getBytes());
            if (writeNewlines) {
                out.write("\n".getBytes());
            }
        }
    }

    /**
     * Returns the version name from the package manager, or null when the package cannot be found.
     */
    private static String getAppVersion(Context c) {
        String retVal = null;
        try {
            retVal = c.getPackageManager().getPackageInfo(c.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return retVal;
    }

    @Override
    public void onCredentialsDismissed(int requestCode, String username, String password) {

    }

    /**
     * Deletes any earlier export first, then writes the file on a background thread.
     */
    public void startExport(File f) {
        f.delete();
        new ExportTask().execute(f);
    }

    @Override
    public void onItemAction(boolean fullEdit, long id) {
        // An id of -1 means no entry. A full-edit request opens the full editor and a row click
        // opens the simple dialog.
        if (id != -1) {
            if (fullEdit) {
                FullQsoEditFragment.newInstance(id).show(getSupportFragmentManager(), "fullEdit");
            } else {
                SimpleLogEntryDialog newFragment = new SimpleLogEntryDialog();
                newFragment.loadEntry(id);
                newFragment.show(getSupportFragmentManager(), "simpleEdit");
            }
        }
    }

    /**
     * Only request code 2 stores anything: it saves both values under the eQSL keys with apply,
     * which writes them in the background.
     */
    @Override
    public void saveEqslCredentials(int requestCode, String username, String password) {
        switch (requestCode) {
            case 2:
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("eqsl-username", username);
                editor.putString("eqsl-password", password);
                editor.apply();
        }
    }

    /**
     * Without the permission, the purchase dialog appears while "showPurchaseUpgradeForQSL" is
     * true (its default), and a toast appears once it is false. With the permission, each uploader
     * in exporters runs upload in array order.
     */
    public void electronicQsl(View view) {
        if (!Broker.getInstance().isPermitted("general_upgrades")) {
            if (PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("showPurchaseUpgradeForQSL", true)) {
                AddOnPurchaseDialog.newInstance(R.string.needPurchaseForQslLong,
                        "showPurchaseUpgradeForQSL").show(getSupportFragmentManager(), "PurchaseUpgradeForQsl");
            } else {
                Toast.makeText(this, R.string.needPurchaseForQslShort, Toast.LENGTH_LONG).show();
            }
        } else {
            for (QslUploader exc: exporters) {
                exc.upload();
            }
        }
    }

    /**
     * Same permission check as electronicQsl, but with its own preference key. The export then
     * goes to "HamFinder.adi" in the app's external files directory, and nothing happens when
     * storage is not mounted.
     */
    public void generateAdif(View view) {
        if (!Broker.getInstance().isPermitted("general_upgrades")) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showPurchaseUpgradeForADIF",
                    true)) {
                AddOnPurchaseDialog.newInstance(R.string.needPurchaseForAdifLong,
                        "showPurchaseUpgradeForADIF")
                        .show(getSupportFragmentManager(), "PurchaseUpgradeForAdif");
            } else {
                Toast.makeText(this, R.string.needPurchaseForAdifShort, Toast.LENGTH_LONG).show();
            }
        } else {
            if (isExternalStorageReady()) {
                File exportFile = new File(getExternalFilesDir(null), "HamFinder.adi");
                startExport(exportFile);
            }
        }
    }

    public boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Broker and AppServices are set up first, ahead of super.onCreate, and the uploaders are
        // then created with this activity.
        Broker.getInstance().initialize(this);
        AppServices.init(this, R.xml.analytics);
        exporters = new QslUploader[]{LotwUploader.getInstance(this),
                EqslUploader.getInstance(this)};
        super.onCreate(savedInstanceState);
        // The static formats used by writeHeader and writeRecord get their time zone here.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // An unset call sign reads as an empty string, and writeField then leaves STATION_CALLSIGN
        // out of every record.
        userCallSign = prefs.getString("userCallSign", "");
        setContentView(R.layout.export_adif);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        LogBookFragment newLog = LogBookFragment.newInstance(LogBookFragment.Mode.ERROR_CHECK);
        transaction.replace(R.id.log, newLog);
        transaction.commit();
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.exportElectronicQsl).setVisibility(View.INVISIBLE);
        findViewById(R.id.exportElectronicQsl).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps userCallSign current so the next export writes the new station call sign.
        if (key.equals("userCallSign")) {
            userCallSign = sharedPreferences.getString("userCallSign", "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens a session on the AppServices factory that onStop closes, covering the time the
        // activity is visible.
        AppServices services = AppServices.get();
        services.getFactory().startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppServices services = AppServices.get();
        services.getFactory().endSession(this);
    }

    /**
     * Takes the output file, reports the index of the record about to be written, and returns
     * whether the whole file was written and closed.
     */
    class ExportTask extends AsyncTask<File, Integer, Boolean> {
        File outputFile = null;
        private FileOutputStream outputStream;
        private int recordCount = 0;

        private ExportTask() {
        }

        @Override
        protected Boolean doInBackground(File... params) {
            BufferedOutputStream out = null;
            boolean retVal = false;
            try {
                outputFile = params[0];
                // Kept in a field so the finally block can close it even when wrapping or writing
                // fails.
                outputStream = new FileOutputStream(outputFile);
                out = new BufferedOutputStream(outputStream);
                writeHeader(out, WriteADIF.this);
                LogDatabase ldb = Broker.getInstance().getLogDatabase();
                ArrayList<Long> idList = ldb.getAllIds();
                // Set before the loop because onExportProgress, on the UI thread, uses it as the
                // progress bar maximum.
                recordCount = idList.size();
                int i = 0;
                for (long id: idList) {
                    // Published before each write, so three entries give the bar 0, 1 and 2.
                    publishProgress(i++);
                    writeRecord(out, ldb.getEntry(id), userCallSign);
                }
                retVal = true;
            } catch (IOException e) {
                e.printStackTrace();
                retVal = false;
            } finally {
                // Closing the buffered stream flushes it; a failure there returns false even when
                // every record was written, overriding retVal.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
                // Closes the underlying stream as well, which also covers the case where the
                // buffered wrapper was never created.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        outputStream = null;
                        return false;
                    }
                }
            }

            return retVal;
        }

        /**
         * Runs on the UI thread before doInBackground starts.
         */
        @Override
        protected  void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onExportFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onExportProgress(values);
        }

        /**
         * On success the file is shared and the activity closes; on failure a toast is shown and
         * the activity stays open.
         */
        protected void onExportFinished(Boolean result) {
            progressBar.setVisibility(View.GONE);
            if (result) { // Success!
                Intent share = new Intent(Intent.ACTION_SEND);
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.setType("text/adif");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
                List<ResolveInfo> resInfo = getPackageManager()
                        .queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                if (resInfo.size() == 0) { // If we don't find anyone who handles ADIF, accept anything
                    share.setType("text/*");
                }
                startActivity(Intent.createChooser(share,
                        getString(R.string.how_share_adif)));
                finish();
            } else { // Export failed
                Toast.makeText(WriteADIF.this, R.string.errorAdifExporting, Toast.LENGTH_LONG).show();
            }
        }

        protected void onExportProgress(Integer... values) {
            // values[0] is the record index published in doInBackground.
            progressBar.setProgress(values[0]);
            progressBar.setMax(recordCount);
        }

    }

}
