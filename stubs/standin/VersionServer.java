/*
 * STAND-IN, not part of the app: the update server's version file, served over HTTP on 127.0.0.1
 * with the JDK's com.sun.net.httpserver, for the app's update check (setting http_version_file).
 *
 * Run:  java stubs/standin/VersionServer.java [--port 8080] [--file version.xml] [--status 200]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class VersionServer implements Closeable {
    /** What every request gets: this status and, with 200, this XML. */
    public volatile int status = 200;
    public volatile String body = "<versions/>";

    private final HttpServer server;

    public VersionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, status == 200 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.xml";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        VersionServer server = new VersionServer(Integer.parseInt(options.getOrDefault("--port", "8080")));
        server.status = Integer.parseInt(options.getOrDefault("--status", "200"));
        if (options.containsKey("--file")) {
            server.body = new String(Files.readAllBytes(Paths.get(options.get("--file"))), StandardCharsets.UTF_8);
        }
        System.out.println("Version file at " + server.url());
    }
}
