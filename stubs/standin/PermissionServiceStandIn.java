/*
 * STAND-IN, not the real service: the SDK's permission service (its licence server), which these
 * machines lack. It listens on loopback and ALWAYS refuses: it grants no permission to any key or
 * operator, and nothing configures it otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PermissionServiceStandIn {
    /**
     * Starts the service on a free loopback port; its address is
     * http://127.0.0.1:{port}/sdk/permissions.
     */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk/permissions", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"code\":403,\"msg\":\"permission refused\",\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/permissions";
    }
}
