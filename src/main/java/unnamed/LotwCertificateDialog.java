/*
 * Imports a LoTW certificate. buildDialog copies it from a file path or content URI into a cache
 * temp file. loadCertificate first tries to open that file with an empty password. On an
 * IOException it shows a PasswordDialog, whose answer comes back through onPasswordEntered to
 * retry. A successful load fills in the call sign and a start and end date taken from the
 * certificate's validity and the earliest unexported LoTW entry; the date pickers can change
 * either date. OK copies the file to private storage and saves its details in the default shared
 * preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A dialog to swap out a LOTW certificate for a new one.
 *
 *
 */
public class LotwCertificateDialog extends BaseDialogFragment implements PasswordListener, DateListener {
    /**
     * Request id for the password prompt. The start and end date pickers use 102 and 103.
     */
    private static final int ENTER_PASSWORD_REQ = 101;
    private TextView callSignView;
    private EditText startDateView;
    private EditText endDateView;
    private Date startDate;
    private Date endDate;
    private String callSign;
    private String password;
    private DateFormat dateFormat;
    /**
     * certPath is the temp copy that both CertificateStore calls and the final private copy read
     * by path.
     */
    private InputStream certStream;
    private String certPath;


    /**
     * Needs both dates set. It runs after a successful load and after every date selection.
     */
    private void updateDateFields() {
        startDateView.setText(dateFormat.format(startDate));
        endDateView.setText(dateFormat.format(endDate));
        callSignView.requestFocus();
    }

    /**
     * Clears the time fields in the device's default zone. For example, 15:42 on some day becomes
     * 00:00 of that same day.
     */
    private static Date truncateToDay(Date original) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(original);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Only "cert-uri" is set here. buildDialog checks "cert-path" first and uses the URI when the
     * path is absent.
     */
    public static LotwCertificateDialog newInstance(Uri uri) {
        LotwCertificateDialog that = new LotwCertificateDialog();
        Bundle args = new Bundle();
        args.putParcelable("cert-uri", uri);
        that.setArguments(args);
        return that;
    }

    /**
     * callSign is reset to "" so each failure path shows either a message or a blank.
     * FileNotFoundException extends IOException, so it is caught first and closes the dialog;
     * other IOExceptions are treated as a wrong password. The certificate under the first alias is
     * used. The start date is the later of notBefore and the earliest unexported LoTW entry. For
     * example, if the certificate starts on day 10 and the earliest unexported entry is on day 25,
     * the start is midnight on day 25.
     */
    private void loadCertificate(String passwd) {
        password = passwd;
        callSign = "";
        try {
            callSign = CertificateStore.getCallSign(certPath, passwd);
            KeyStore ks = CertificateStore.loadKeyStore(certPath, passwd);
            try {
                String alias = ks.aliases().nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                Date notBefore = cert.getNotBefore();
                Date notAfter = cert.getNotAfter();

                LogDatabase logDatabase = Broker.getInstance().getLogDatabase();
                Date earliestUnexported = logDatabase.getEarliestUnexported(QslUploader.UploadService.LOTW);
                if (earliestUnexported.after(notBefore)) {
                    startDate = truncateToDay(logDatabase.getEarliestUnexported(QslUploader.UploadService.LOTW));
                } else {
                    startDate = truncateToDay(notBefore);
                }
                endDate = truncateToDay(notAfter);
                updateDateFields();

            } catch (KeyStoreException e) {
                e.printStackTrace();
            }


        } catch (CertificateException e) {
            callSign = getString(R.string.invalidCertificate);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dismiss();
        } catch (IOException e) {
            callSign = getString(R.string.wrongPassword);
            PasswordDialog.createBuilder(getActivity(), getFragmentManager())
                    .setTitle(R.string.enter_certificate_password)
                    .setPositiveText(android.R.string.ok)
                    .setNegativeText(android.R.string.cancel)
                    .setListener(this, ENTER_PASSWORD_REQ)
                    .show();
        }

        // Runs on every path, so after a failed password the view shows the wrong-password text
        // until a retry succeeds.
        callSignView.setText(callSign);


    }

    @Override
    public BaseDialogFragment.DialogBuilder buildDialog(BaseDialogFragment.DialogBuilder builder) {
        // A "cert-path" argument takes precedence over the content URI.
        String path = getArguments().getString("cert-path");
        try {
            if (path == null) {
                Uri uri = getArguments().getParcelable("cert-uri");
                certStream = getActivity().getContentResolver().openInputStream(uri);
            } else {
                certStream = new FileInputStream(path);
            }
            // Copying to a file gives CertificateStore a path it can open more than once, for the
            // call sign and again for the key store. copyStreamToFile also closes certStream.
            File f = File.createTempFile("prefix", "extension", getActivity().getCacheDir());
            copyStreamToFile(certStream, f);
            certPath = f.getAbsolutePath();
        } catch (IOException e) {
            // The certificate can't be read: the dialog closes, as for a missing file below.
            e.printStackTrace();
            dismiss();
            // If the certificate can't be read, no builder is returned.
            return null;
        }
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.lotw_certificate_setup, null);
        callSignView = (TextView) v.findViewById(R.id.callSign);
        startDateView = (EditText) v.findViewById(R.id.startDate);
        endDateView = (EditText) v.findViewById(R.id.endDate);
        startDateView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 DatePickerFragment.createBuilder(getActivity(), getFragmentManager())
                                                         .setTitle(R.string.dialog_title_start_date)
                                                         .setPositiveText(android.R.string.ok)
                                                         .setNegativeText(android.R.string.cancel)
                                                         .setDate(startDate)
                                                         .setListener(LotwCertificateDialog.this, 102)
                                                         .show();

                                             }
                                         }

        );
        endDateView.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               DatePickerFragment.createBuilder(getActivity(), getFragmentManager())
                                                       .setTitle(R.string.dialog_title_end_date)
                                                       .setPositiveText(android.R.string.ok)
                                                       .setNegativeText(android.R.string.cancel)
                                                       .setDate(endDate)
                                                       .setListener(LotwCertificateDialog.this, 103)
                                                       .show();
                                           }
                                       }

        );
        // The first attempt uses an empty password. A protected certificate triggers the password
        // prompt from here.
        loadCertificate("");
        builder.setView(v).setPositiveButton(android.R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No certificate was read (not a LoTW certificate): nothing is stored.
                        if (startDate == null) {
                            dismiss();
                            return;
                        }
                        try {
                            // The file name depends on the call sign. MODE_PRIVATE replaces any
                            // earlier file, so reimporting for the same call sign overwrites it.
                            String fileName = "LOTW-"+ callSign + ".p12";
                            copyToPrivateStorage(new File(certPath), fileName);
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("lotw-cert-callsign", callSign);
                            editor.putString("lotw-cert-location", fileName);
                            editor.putString("lotw-cert-password", password);
                            editor.putLong("lotw-cert-start-date", startDate.getTime());
                            editor.putLong("lotw-cert-end-date", endDate.getTime());
                            // The file is copied before any preference is written, so a failed
                            // copy leaves the preferences unchanged and the dialog open. commit
                            // writes synchronously before the dismiss.
                            editor.commit();


                            dismiss();
                        } catch (IOException ioe) {
                        }
                    }
                }
        ).setNegativeButton(android.R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                }
        );
        return builder;
    }

    /**
     * Cancelling the password prompt closes this dialog too, since no certificate can be read
     * without it.
     */
    @Override
    public void onPasswordCancelled(int id, String tag) {
        switch (id) {
            case ENTER_PASSWORD_REQ:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The date fields are refreshed even for an unknown id.
     */
    @Override
    public void onDateSelected(int id, Date date) {
        switch (id) {
            case 102:
                startDate = date;
                break;
            case 103:
                endDate = date;
                break;
            default:
                break;
        }
        updateDateFields();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 or 0, then closes both streams.
     */
    protected void copyToPrivateStorage(File srcDat, String outputFileName) throws IOException {
        InputStream iss = new FileInputStream(srcDat);
        OutputStream oss = getActivity().openFileOutput(outputFileName, Context.MODE_PRIVATE);
        byte[] buffer = new byte[1024];
        while (true) {
            int read = iss.read(buffer);
            if (read <= 0) {
                break;
            }
            oss.write(buffer, 0, read);
        }

        iss.close();
        oss.close();
    }

    /**
     * Closes the caller's input stream as well as the destination, so the stream can't be reused
     * afterwards.
     */
    protected void copyStreamToFile(InputStream iss, File destination) throws IOException {
        OutputStream oss = new FileOutputStream(destination);
        byte[] buffer = new byte[1024];
        while (true) {
            int read = iss.read(buffer);
            if (read <= 0) {
                break;
            }
            oss.write(buffer, 0, read);
        }
        iss.close();
        oss.close();
    }

    /**
     * Retries the load with the entered password. A wrong password leads to another prompt.
     */
    @Override
    public void onPasswordEntered(int id, String password) {
        switch (id) {
            case ENTER_PASSWORD_REQ:
                loadCertificate(password);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateDismissed(int id, Date date) {

    }


}
