/*
 * Stand-in for the app's purchase server, which can't be had here. It answers every GET with the
 * unpaid value, so the app's purchase check stays in force.
 * Start: java stubs/purchase-server/PurchaseServer.java [port]   (default 8089, the port that
 * the app's server_url string points at on this machine)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PurchaseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "unpaid".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("purchase server stand-in on port " + port);
    }
}
