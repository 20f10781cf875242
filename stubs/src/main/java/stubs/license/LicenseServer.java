// Stand-in for the licence server: refuses every claim.
package stubs.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers {@code POST /claim} (form fields {@code code} and {@code fingerprint}) as the plug-in's
 * {@code /scc license claim} expects, and never with a key: no code is known here.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /** Listens on 127.0.0.1 at the port (0 picks a free one); stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/claim", LicenseServer::claim);
        server.start();
        return server;
    }

    private static void claim(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "Claims are sent with POST.");
                return;
            }
            String code = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "code");
            if (code == null || code.isBlank()) {
                answer(exchange, 400, "No purchase code was sent.");
            } else {
                answer(exchange, 403, "The purchase code " + code.trim() + " is not known to this licence server.");
            }
        }
    }

    /** One field of an url-encoded form, or null. */
    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {@code LicenseServer [port]}: serves until the process ends (default port 8765). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Licence server stand-in at http://127.0.0.1:" + server.getAddress().getPort()
                + " (set license.server to this address); it refuses every claim.");
    }
}
