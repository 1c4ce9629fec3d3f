// Stand-in for the license server, which can't be had here. It answers the validate query that
// AsyncLicenseRequest sends in the JSON shape that it parses, and it always refuses: every key is
// INVALID. It listens on 127.0.0.1; the library reaches it through the remote-config licensingUrl
// preference, set to url().
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer implements AutoCloseable {

    private static final String REFUSAL = "{\"data\":{\"license_status\":\"INVALID\",\"cycle\":{\"interval\":86400}}}";

    private final HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/validate", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base URL the library appends its query to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/validate?";
    }

    /** The query strings received, oldest first. */
    public List<String> queries() {
        return queries;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
