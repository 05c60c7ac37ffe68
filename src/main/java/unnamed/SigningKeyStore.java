/*
 * Builds one gzipped, signed upload file from the station locations and contacts that a subclass
 * supplies, then posts it to the upload URL. upload asks loadRecords for the stations and
 * writeFile writes the certificate record. Then, for each station in turn, writeFile writes its
 * tSTATION record, asks queryRecords for that station's contacts and signs each one with the key
 * taken from the key store. post sends the finished file as a multipart form and turns any
 * response other than an accepted one into an IOException. Subclasses supply the data and receive
 * progress callbacks while the file is written.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.export.WriteADIF;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Signs contacts with the private key of a LoTW certificate and uploads them as a gzipped
 * GAbbI file (tCERT, then each tSTATION followed by its tCONTACT records).
 */
public abstract class SigningKeyStore {
    /**
     * Both values come from one key store entry: the key signs each contact, and the certificate
     * is embedded in the tCERT record.
     */
    private final PrivateKey key;
    private final X509Certificate certificate;

    /**
     * The entry under the alias that CertificateStore.keyAlias chooses must be a private key entry
     * opened by this password; any other entry type fails the cast and throws ClassCastException.
     */
    protected SigningKeyStore(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(CertificateStore.keyAlias(ks),
                new KeyStore.PasswordProtection(password));
        key = entry.getPrivateKey();
        certificate = (X509Certificate) entry.getCertificate();
    }

    /** Called with 0 to 100 while the contacts are signed. */
    protected abstract void onProgress(int progress);

    /** The station locations to sign for. */
    protected abstract GridSquare[] loadRecords();

    /** The contacts made from one station location. */
    protected abstract Qso[] queryRecords(GridSquare square);

    /**
     * Signs every contact of every station location and posts the file to LoTW. Throws when
     * there is nothing to send or LoTW does not accept the file.
     */
    public void upload(String fileIdentifier) throws IOException {
        // A null or empty station array stops the upload before any file is created or network
        // call is made.
        GridSquare[] stations = loadRecords();
        if (stations == null || stations.length == 0) {
            throw new IOException("No QSOs to upload");
        }
        Context context = Broker.getInstance().getContext();
        // The file goes into the app's cache directory under the identifier, and FileOutputStream
        // truncates any earlier file of that name.
        File file = new File(context.getCacheDir(), fileIdentifier);
        try {
            writeFile(file, stations);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The URL comes from the "lotw-upload-url" preference and falls back to the built-in
        // address when that preference is unset.
        post(file, fileIdentifier, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("lotw-upload-url", "https://lotw.arrl.org/lotw/upload"));
    }

    private void writeFile(File file, GridSquare[] stations) throws IOException, GeneralSecurityException {
        // Both formats are pinned to UTC and a US locale, so a contact's date and time do not
        // change with the device's zone or language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A single Signature object is reused for every contact; initSign below restarts it before
        // each one.
        Signature signer = Signature.getInstance("SHA1withRSA");
        // Text is UTF-8 inside a gzip stream, and the close in the finally block writes the gzip
        // trailer; without that close the file would be incomplete.
        Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
        try {
            String ident = WriteADIF.getAppName(Broker.getInstance().getContext()) + "_ANDROID";
            // The length written in each tag is the UTF-8 byte count, not the character count.
            out.write("<TQSL_IDENT:" + utf8Length(ident) + ">" + ident + "\n\n");
            out.write("<Rec_Type:5>tCERT\n");
            // Every station record below refers back to this one certificate through CERT_UID 1.
            field(out, "CERT_UID", "1");
            field(out, "CERTIFICATE", new String(Base64.encode(certificate.getEncoded())));
            out.write("<eor>\n\n");
            onProgress(0);
            for (int i = 0; i < stations.length; i++) {
                GridSquare square = stations[i];
                // Station ids are 1-based positions in the array; the contact records of a station
                // repeat this id so that they link to it.
                String stationUid = "" + (i + 1);
                // The station's location fields, sorted by name, start every contact's signed data.
                Map<String, String> location = new TreeMap<>();
                location.put("CQZ", "" + square.cqZone);
                location.put("GRIDSQUARE", square.grid);
                location.put("ITUZ", "" + square.ituZone);
                // A region or subdivision counts only when its name is non-empty, and that name
                // becomes the field key, so it is sorted in among CQZ, GRIDSQUARE and ITUZ.
                if (square.regionName != null && square.regionName.length() > 0) {
                    location.put(square.regionName, square.state);
                }
                if (square.subdivisionName != null && square.subdivisionName.length() > 0) {
                    location.put(square.subdivisionName, square.subdivision);
                }
                out.write("<Rec_Type:8>tSTATION\n");
                field(out, "STATION_UID", stationUid);
                field(out, "CERT_UID", "1");
                field(out, "CALL", square.callsign);
                field(out, "DXCC", "" + square.dxcc);
                for (Map.Entry<String, String> e : location.entrySet()) {
                    field(out, e.getKey(), e.getValue());
                }
                out.write("<eor>\n\n");
                // Contacts come from the subclass one station at a time, so each contact is
                // written straight after its own station record.
                for (Qso qso : queryRecords(square)) {
                    // Contacts whose mode is UNKNOWN are neither signed nor written.
                    if (qso.mode == Qso.Mode.UNKNOWN) {
                        continue;
                    }
                    Map<String, String> contact = new TreeMap<>();
                    contact.put("BAND", FrequencyValidator.getBandName(qso.band).toUpperCase(Locale.US));
                    contact.put("BAND_RX", FrequencyValidator.getBandName(qso.rxBand).toUpperCase(Locale.US));
                    contact.put("CALL", qso.callSign);
                    // Frequencies are stored in kHz and written in MHz; for example 14074.0
                    // becomes "14.074".
                    contact.put("FREQ", "" + (qso.frequency / 1000.0));
                    contact.put("FREQ_RX", "" + (qso.rxFrequency / 1000.0));
                    contact.put("MODE", qso.mode.name());
                    contact.put("QSO_DATE", dateFormat.format(qso.time));
                    contact.put("QSO_TIME", timeFormat.format(qso.time));
                    // The signed text is the location values in key order followed by the contact
                    // values in key order (BAND, BAND_RX, CALL, FREQ, FREQ_RX, MODE, QSO_DATE,
                    // QSO_TIME), each trimmed, upper-cased and joined with no separator.
                    StringBuilder signData = new StringBuilder();
                    for (String value : location.values()) {
                        append(signData, value);
                    }
                    for (String value : contact.values()) {
                        append(signData, value);
                    }
                    // Re-initialising before each contact starts a fresh signature, so no bytes
                    // from an earlier contact are carried into it.
                    signer.initSign(key);
                    signer.update(signData.toString().getBytes("UTF-8"));
                    String signature = new String(Base64.encode(signer.sign()));
                    out.write("<Rec_Type:8>tCONTACT\n");
                    field(out, "STATION_UID", stationUid);
                    for (Map.Entry<String, String> e : contact.entrySet()) {
                        field(out, e.getKey(), e.getValue());
                    }
                    // The length is the character count of the Base64 text, which for that
                    // alphabet equals its byte count.
                    out.write("<SIGN_LOTW_V2.0:" + signature.length() + ":6>" + signature + "\n");
                    // The exact string that was signed is written next to the signature, so the
                    // signature can be checked against it.
                    field(out, "SIGNDATA", signData.toString());
                    out.write("<eor>\n\n");
                }
                // Progress advances once per station using integer division; with 3 stations the
                // reports are 33, 66 and 100, after the 0 sent before the loop.
                onProgress(100 * (i + 1) / stations.length);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A null value adds nothing to the signed text, while field() below likewise writes no field
     * for it.
     */
    private static void append(StringBuilder signData, String value) {
        if (value != null) {
            signData.append(value.trim().toUpperCase(Locale.US));
        }
    }

    private static int utf8Length(String value) throws IOException {
        return value.getBytes("UTF-8").length;
    }

    /**
     * Null or empty values produce no field at all, so an absent field and an empty one look the
     * same in the file.
     */
    private static void field(Writer out, String name, String value) throws IOException {
        if (value != null && value.length() > 0) {
            out.write("<" + name + ":" + utf8Length(value) + ">" + value + "\n");
        }
    }

    /**
     * LoTW answers with HTML comments: ".UPL." accepted or rejected, and ".UPLMESSAGE." saying why.
     */
    private static void post(File file, String fileIdentifier, String url) throws IOException {
        // The client is created per upload and shut down in the finally block whether the post
        // succeeds or throws.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(MultipartEntityBuilder.create()
                    .addPart("upfile", new FileBody(file, ContentType.APPLICATION_OCTET_STREAM, fileIdentifier))
                    .build());
            HttpResponse response = client.execute(post);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Success needs both status 200 and the accepted marker in the body; a 200 response
            // without the marker still fails.
            if (response.getStatusLine().getStatusCode() != 200 || !body.contains("<!-- .UPL. accepted -->")) {
                // DOTALL lets the message run across lines, and the reluctant group stops at the
                // first closing marker; when no message is found, the HTTP status line becomes the
                // error text instead.
                Matcher m = Pattern.compile("<!-- \\.UPLMESSAGE\\. (.*?) -->", Pattern.DOTALL).matcher(body);
                throw new IOException(m.find() ? m.group(1) : response.getStatusLine().toString());
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
