/*
 * Stand-in (not part of the game): the HTTP proxy HttpFetcher goes through. It answers every
 * request with a small text page that names the host (X-Online-Host), the method, the path and
 * the body it was sent.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class HttpStandIn {
    private final HttpServer server;

    HttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = "host=" + ex.getRequestHeaders().getFirst("X-Online-Host") + "\nmethod="
                    + ex.getRequestMethod() + "\npath=" + ex.getRequestURI() + "\nbody="
                    + new String(body, StandardCharsets.UTF_8) + "\n";
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void close() {
        server.stop(0);
    }
}
