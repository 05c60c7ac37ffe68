/*
 * An HTTP server on a free local port: handle parses the multipart form, and importAdif checks the
 * account and walks the ADIF records with FormData.readRecord. Accepted records stay in memory and
 * are read back through records().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for eQSL's ADIF import (POST /qslcard/ImportADIF.cfm, multipart fields EQSL_USER,
 * EQSL_PSWD and the ADIF file): checks the account, parses the ADIF and keeps each valid record
 * not already held, answering "Result: N out of M records added" with a warning per rejected
 * record, or an "Error:" line.
 */
public class EqslServer {
    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private EqslServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qslcard/ImportADIF.cfm", this::handle);
        server.start();
    }

    public static EqslServer start() throws IOException {
        return new EqslServer();
    }

    /** The import URL, the value for the "eqsl-upload-url" preference. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/qslcard/ImportADIF.cfm";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user.toUpperCase(Locale.US), password);
    }

    /** Every record added so far, field names upper case. */
    public List<Map<String, String>> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = "Error: POST the ADIF file";
            } else {
                Map<String, byte[]> form = FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestBody());
                answer = importAdif(text(form.get("EQSL_USER")), text(form.get("EQSL_PSWD")), form.get("Filename"));
            }
        } catch (IOException | RuntimeException e) {
            answer = "Error: " + e.getMessage();
        }
        byte[] body = ("<HTML><BODY>\r\n" + answer + "\r\n</BODY></HTML>\r\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private synchronized String importAdif(String user, String password, byte[] adif) {
        if (user == null || password == null || !password.equals(accounts.get(user.toUpperCase(Locale.US)))) {
            return "Error: No match on eQSL_User/eQSL_Pswd";
        }
        if (adif == null) {
            return "Error: No ADIF file";
        }
        int pos = 0;
        if (new String(adif, StandardCharsets.ISO_8859_1).toUpperCase(Locale.US).contains("<EOH>")) {
            pos = FormData.readRecord(adif, 0, "EOH", new HashMap<String, String>());
        }
        StringBuilder warnings = new StringBuilder();
        int total = 0;
        int added = 0;
        while (true) {
            Map<String, String> record = new HashMap<>();
            pos = FormData.readRecord(adif, pos, "EOR", record);
            if (pos < 0) {
                break;
            }
            total++;
            String problem = check(record);
            if (problem == null && isHeld(record)) {
                problem = "Duplicate";
            }
            if (problem == null) {
                records.add(record);
                added++;
            } else {
                warnings.append("Warning: Bad record: ").append(problem).append("<BR>\r\n");
            }
        }
        if (total == 0) {
            return "Error: No records";
        }
        return "Result: " + added + " out of " + total + " records added<BR>\r\n" + warnings;
    }

    private static String check(Map<String, String> r) {
        if (isEmpty(r.get("CALL"))) {
            return "No CALL";
        }
        if (r.get("QSO_DATE") == null || !r.get("QSO_DATE").matches("\\d{8}")) {
            return "Bad QSO_DATE";
        }
        if (r.get("TIME_ON") == null || !r.get("TIME_ON").matches("\\d{4}(\\d{2})?")) {
            return "Bad TIME_ON";
        }
        if (isEmpty(r.get("MODE"))) {
            return "No MODE";
        }
        if (isEmpty(r.get("BAND")) && isEmpty(r.get("FREQ"))) {
            return "No BAND or FREQ";
        }
        return null;
    }

    private boolean isHeld(Map<String, String> r) {
        for (Map<String, String> held : records) {
            if (held.get("CALL").equalsIgnoreCase(r.get("CALL")) && held.get("QSO_DATE").equals(r.get("QSO_DATE"))
                    && held.get("TIME_ON").equals(r.get("TIME_ON")) && held.get("MODE").equalsIgnoreCase(r.get("MODE"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
