package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's country data download server. It serves GET /data/NAME.zip from the
 * archives in stubs/downloads/ (small zips of SQLite data, rebuilt by stubs/downloads/build.py)
 * and answers 404 for anything else. The app reaches it through the preference
 * "download-base-url", which replaces the "https://downloads.example" the code names.
 */
public class DownloadServer {
    private final HttpServer server;
    private final File dir;

    private DownloadServer(HttpServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    public static DownloadServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        DownloadServer that = new DownloadServer(http, new File(System.getProperty("user.dir"), "stubs/downloads"));
        http.createContext("/data/", that::serve);
        http.start();
        return that;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/data/".length());
        File file = new File(dir, name);
        if (!"GET".equals(exchange.getRequestMethod()) || !name.matches("[a-z_]+\\.zip") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
