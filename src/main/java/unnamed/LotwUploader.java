/*
 * Uploads a chosen date range of the log to LoTW, signed with a certificate key store read from
 * app-private storage. Settings load at construction and again when the certificate file, password
 * or callsign preference changes. A successful load creates a signer and marks the uploader ready.
 * performUpload hands the stored range and callsign to the signer, and markUploaded marks that
 * same range exported.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

public class LotwUploader extends QslUploader implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static LotwUploader instance;
    private SharedPreferences prefs;
    private LotwCertificateSigner certificateSigner;
    /**
     * True only after the key store loaded and the signer was created; canUpload returns it.
     */
    private boolean ready = false;
    private Date startDate;
    private Date endDate;
    private String callsign;

    private LotwUploader(Context c) {
        super(c);
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadSettings();
    }

    public static LotwUploader getInstance(Context c) {
        if (instance == null) {
            instance = new LotwUploader(c);
        }
        instance.context = c;
        return instance;
    }

    private void loadSettings() {
        // Cleared first, so a failed or empty reload leaves uploading disabled.
        ready = false;
        try {
            String fileName = prefs.getString("lotw-cert-location", null);
            String password = prefs.getString("lotw-cert-password", null);
            callsign = prefs.getString("lotw-cert-callsign", "");
            // The start defaults to the epoch and the end to the load time. Both are read only
            // here, so a changed date takes effect at the next reload.
            startDate = new Date(prefs.getLong("lotw-cert-start-date", 0));
            endDate = new Date(prefs.getLong("lotw-cert-end-date", System.currentTimeMillis()));
            // Without a file name the method returns with ready still false.
            if (!TextUtils.isEmpty(fileName)) {
                FileInputStream in = context.openFileInput(fileName);
                KeyStore keyStore = CertificateStore.loadKeyStore(in, password);
                certificateSigner = new LotwCertificateSigner(keyStore, password.toCharArray());
                ready = true;
                in.close();
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUploadFailed(Context context) {
        // Shows the two pages of certificate install instructions, only when the context is a
        // FragmentActivity.
        if (context instanceof FragmentActivity) {
            try {
                FragmentActivity activity = (FragmentActivity) context;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                InstructionsDialog.newInstance(new int[] {R.layout.lotw_install_certificate_instructions, R.layout.lotw_install_certificate_instructions_2})
                        .show(fragmentManager, "LotwInstructions");
            } catch (IllegalStateException e) {
                //nothing
            }
        }
    }

    @Override
    protected boolean canUpload() {
        return ready;
    }

    @Override
    protected boolean performUpload() {
        try {
            // With callsign "ab1cd" the file identifier is HamFinder_ab1cd.tq8. Any failure is
            // passed to the broker and reported as false, so markUploaded is skipped.
            certificateSigner.uploadRange(startDate, endDate, "HamFinder_" + callsign + ".tq8", callsign);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Broker.getInstance().handleException(e);
            return false;
        }
    }

    @Override
    protected void markUploaded() {
        // Marks the range that performUpload just passed to uploadRange.
        certificateSigner.markRangeExported();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The start and end date keys are not in this list, so changing them alone does not
        // reload.
        if (key.equals("lotw-cert-location") || key.equals("lotw-cert-password") || key.equals("lotw-cert-callsign")) {
            loadSettings();
        }
    }
}
