/*
 * Uploads unexported log entries to eQSL as an ADIF file through the QslUploader flow. The
 * username and password come from shared preferences and reload when either key changes. uploadLog
 * writes the header and each unexported record into a cache file. It posts that file as a
 * multipart form with the credentials, then scans the response text to decide the result. A
 * credential mismatch opens a prompt dialog. After a successful upload the base task calls
 * markUploaded.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.export.WriteADIF;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class EqslUploader extends QslUploader implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static EqslUploader instance;
    private String eqslUsername;
    private String eqslPassword;
    /**
     * Mirrors the username; used in the cache file name and passed with each written record.
     */
    private String userKey;
    private SharedPreferences prefs;

    private EqslUploader(Context c) {
        super(c);
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadCredentials();
    }

    /**
     * The latest context passed is kept, so prompts go to the activity now on screen.
     */
    public static EqslUploader getInstance(Context c) {
        if (instance == null) {
            instance = new EqslUploader(c);
        }
        instance.context = c;
        return instance;
    }

    private void loadCredentials() {
        eqslUsername = prefs.getString("eqsl-username", null);
        eqslPassword = prefs.getString("eqsl-password", null);
        userKey = eqslUsername;
    }

    /**
     * Returns true only when a response line contains "records added". It returns false for a line
     * containing "Error", for a non-200 status, for any IOException, and when the body ends with
     * neither text.
     */
    private boolean uploadLog() {
        BufferedReader reader = null;
        FileOutputStream fStr = null;
        BufferedOutputStream str = null;
        HttpClient client = null;
        try {
            // With username "ab1cd" this gives cacheDir/HamFinder_ab1cd.adi. canUpload has already
            // required a non-null username.
            String fileName = context.getCacheDir() + File.separator + "HamFinder_" + userKey + ".adi";
            fStr = new FileOutputStream(new File(fileName));
            str = new BufferedOutputStream(fStr);
            WriteADIF.writeHeader(str, context);
            LogDatabase db = Broker.getInstance().getLogDatabase();
            int count=0;
            for (long id : db.getUnexportedEqslIds()) {
                WriteADIF.writeRecord(str, db.getEntry(id), userKey);
                count ++;
            }
            // The streams are closed here, before the same file is read back into the multipart
            // body, so the written records are on disk when it is sent.
            str.flush();
            str.close();
            fStr.flush();
            fStr.close();

            client = new DefaultHttpClient();
            HttpPost post = new HttpPost(prefs.getString("eqsl-upload-url", "https://www.eqsl.cc/qslcard/ImportADIF.cfm"));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addTextBody("EQSL_USER", eqslUsername);
            builder.addTextBody("EQSL_PSWD", eqslPassword);
            builder.addPart("Filename", new FileBody(new File(fileName)));
            post.setEntity(builder.build());
            HttpResponse response = client.execute(post);
            HttpEntity retEntity = response.getEntity();
            // A non-200 status becomes an IOException, so the catch below logs it and returns
            // false.
            if (response.getStatusLine().getStatusCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(retEntity.getContent()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The first line that matches either text decides the result; later lines are
                    // not read.
                    if (line.contains("records added")) {
                        return true;
                    } else if (line.contains("Error")) {
                        //this puts up a dialog asking for the username/password
                        if (line.contains("No match on eQSL_User/eQSL_Pswd")) {
                            // Only the credential mismatch opens the prompt; any other error line
                            // just returns false.
                            onUploadFailed(context);
                        }
                        return false;
                    }
                }
                // Reached only when no line matched, so execution falls through to the final
                // return false.
                reader.close();
                retEntity.consumeContent();
            } else {
                throw new IOException(response.getStatusLine().toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (str != null) {
                    str.close();
                }
                if (fStr != null) {
                    fStr.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                //nothing can be done here
            }
            // Runs on every exit, early returns included, so the client's connections are released
            // each time.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return false;
    }

    @Override
    protected void onUploadFailed(Context context) {
        // The prompt appears only when the context is a FragmentActivity. Request code 2 and the tag
        // identify its result.
        if (context instanceof FragmentActivity) {
            try {
                FragmentActivity activity = (FragmentActivity) context;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                PromptDialogBuilder.createBuilder(context, fragmentManager).setTag("eqsl-username-dialog-tag")
                    .setRequestCode(2)
                    .setMessage(R.string.enter_eqsl_usn_pwd)
                    .setPositiveText(android.R.string.ok)
                    .setNegativeText(R.string.dont_have)
                    .show();
            } catch (IllegalStateException e) {
                //nothing
            }
        }
    }

    @Override
    protected boolean canUpload() {
        // Both must be set; empty strings still pass.
        return eqslUsername != null && eqslPassword != null;
    }

    @Override
    protected boolean performUpload() {
        boolean result = false;
        try {
            result = uploadLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void markUploaded() {
        LogDatabase db = Broker.getInstance().getLogDatabase();
        db.markEqslExported();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two credential keys reload; every other key change is ignored.
        if (key.equals("eqsl-username") || key.equals("eqsl-password")) {
            loadCredentials();
        }
    }
}
