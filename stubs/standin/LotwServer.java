package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the LoTW upload (POST /lotw/upload, multipart field "upfile" holding a gzipped
 * GAbbI file). It reads the tCERT certificate, the tSTATION locations and the tCONTACT records,
 * and checks every contact: a known station, the call sign of the certificate, the QSO date within
 * the certificate's validity, SIGNDATA rebuilt from the station location fields and the contact
 * fields (each group sorted by field name, values upper case, joined without separators) and the
 * SHA1withRSA signature over it. All good: "<!-- .UPL. accepted -->" and the contacts are kept;
 * otherwise "<!-- .UPL. rejected -->" with the reason in "<!-- .UPLMESSAGE. ... -->".
 */
public class LotwServer {
    private static final String CALLSIGN_OID = "1.3.6.1.4.1.12348.1.1";
    private static final String[] CONTACT_FIELDS = {"BAND", "BAND_RX", "CALL", "FREQ", "FREQ_RX", "MODE", "QSO_DATE", "QSO_TIME"};
    private final HttpServer server;
    private final List<Map<String, String>> contacts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private LotwServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lotw/upload", this::handle);
        server.start();
    }

    public static LotwServer start() throws IOException {
        return new LotwServer();
    }

    /** The upload URL, the value for the "lotw-upload-url" preference. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/lotw/upload";
    }

    public void stop() {
        server.stop(0);
    }

    /** Every contact accepted so far, with the call sign of its station under "STATION_CALL". */
    public List<Map<String, String>> contacts() {
        synchronized (contacts) {
            return new ArrayList<>(contacts);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String result;
        String message;
        try {
            Map<String, byte[]> form = FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody());
            if (form.get("upfile") == null) {
                throw new IllegalArgumentException("No file was uploaded");
            }
            byte[] file = FormData.readAll(new GZIPInputStream(new ByteArrayInputStream(form.get("upfile"))));
            List<Map<String, String>> accepted = check(file);
            contacts.addAll(accepted);
            result = "accepted";
            message = "File queued for processing: " + accepted.size() + " QSO records";
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            result = "rejected";
            message = "Upload rejected: " + e.getMessage();
        }
        byte[] body = ("<html><body>\n<!-- .UPL. " + result + " -->\n<!-- .UPLMESSAGE. " + message
                + " -->\n<p>" + message + "</p>\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Map<String, String>> check(byte[] file) throws GeneralSecurityException {
        X509Certificate cert = null;
        String certCall = null;
        Map<String, Map<String, String>> stations = new HashMap<>();
        List<Map<String, String>> accepted = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        int pos = 0;
        while (true) {
            Map<String, String> rec = new HashMap<>();
            pos = FormData.readRecord(file, pos, "EOR", rec);
            if (pos < 0) {
                break;
            }
            String type = rec.get("REC_TYPE");
            if ("tCERT".equals(type)) {
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getMimeDecoder().decode(rec.get("CERTIFICATE"))));
                for (String part : cert.getSubjectX500Principal().getName(X500Principal.RFC2253,
                        Collections.singletonMap(CALLSIGN_OID, "CALL")).split(",")) {
                    if (part.startsWith("CALL=")) {
                        certCall = part.substring(5);
                    }
                }
                if (certCall == null) {
                    throw new GeneralSecurityException("The certificate names no call sign");
                }
            } else if ("tSTATION".equals(type)) {
                if (cert == null || !certCall.equalsIgnoreCase(rec.get("CALL"))) {
                    throw new GeneralSecurityException("Station call sign " + rec.get("CALL")
                            + " does not match the certificate");
                }
                stations.put(rec.get("STATION_UID"), rec);
            } else if ("tCONTACT".equals(type)) {
                Map<String, String> station = stations.get(rec.get("STATION_UID"));
                if (station == null) {
                    throw new GeneralSecurityException("Unknown station " + rec.get("STATION_UID"));
                }
                Map<String, String> location = new TreeMap<>(station);
                for (String notLocation : new String[]{"REC_TYPE", "STATION_UID", "CERT_UID", "CALL", "DXCC"}) {
                    location.remove(notLocation);
                }
                StringBuilder signData = new StringBuilder();
                for (String value : location.values()) {
                    signData.append(value.trim().toUpperCase(Locale.US));
                }
                for (String field : CONTACT_FIELDS) {
                    if (rec.get(field) != null) {
                        signData.append(rec.get(field).trim().toUpperCase(Locale.US));
                    }
                }
                if (!signData.toString().equals(rec.get("SIGNDATA"))) {
                    throw new GeneralSecurityException("SIGNDATA does not match the contact of " + rec.get("CALL"));
                }
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(cert.getPublicKey());
                verifier.update(signData.toString().getBytes(StandardCharsets.UTF_8));
                String sig = rec.get("SIGN_LOTW_V2.0");
                if (sig == null || !verifier.verify(Base64.getMimeDecoder().decode(sig))) {
                    throw new GeneralSecurityException("Bad signature on the contact of " + rec.get("CALL"));
                }
                Date date;
                try {
                    date = dateFormat.parse(rec.get("QSO_DATE"));
                } catch (ParseException | NullPointerException e) {
                    throw new GeneralSecurityException("Bad QSO_DATE " + rec.get("QSO_DATE"));
                }
                if (date.before(dateFormat.parse(dateFormat.format(cert.getNotBefore()), new ParsePosition(0)))
                        || date.after(cert.getNotAfter())) {
                    throw new GeneralSecurityException("QSO date outside the certificate's validity");
                }
                rec.put("STATION_CALL", station.get("CALL"));
                accepted.add(rec);
            }
        }
        if (accepted.isEmpty()) {
            throw new GeneralSecurityException("No QSO records");
        }
        return accepted;
    }
}
