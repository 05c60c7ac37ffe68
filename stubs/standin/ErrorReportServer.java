package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the online form that takes error reports (POST .../forms/d/FORM/formResponse, an
 * application/x-www-form-urlencoded body): decodes each submission and keeps its fields,
 * answering 200. Another path answers 404, another method 405, another body type 400.
 */
public class ErrorReportServer {
    private final HttpServer server;
    private final List<Map<String, String>> responses = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ErrorReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/forms/", this::handle);
        server.start();
    }

    public static ErrorReportServer start() throws IOException {
        return new ErrorReportServer();
    }

    /** The form's submit URL, the value for the "error-report-url" preference. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forms/d/error-report/formResponse";
    }

    public void stop() {
        server.stop(0);
    }

    /** Every submission kept so far, field name to value, in the order sent. */
    public List<Map<String, String>> responses() {
        synchronized (responses) {
            return new ArrayList<>(responses);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!exchange.getRequestURI().getPath().endsWith("/formResponse")) {
            status = 404;
            answer = "No such form";
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST the form";
        } else if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
            status = 400;
            answer = "Expected a url-encoded form";
        } else {
            String body = new String(FormData.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
            responses.add(fields);
            status = 200;
            answer = "Your response has been recorded.";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
