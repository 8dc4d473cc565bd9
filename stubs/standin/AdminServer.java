// STAND-IN for the admin server, which commands the managed servers and cannot be had here. A
// plain local HTTP server: GET on any path answers 200 (the running check), POST on
// /bulkactions/status prints the pushed status and answers the response code it was started with.
// Start: java -cp <classes> standin.AdminServer <port> [statusResponseCode, default 200]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdminServer {

    /** Each status body received, in order */
    public final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public AdminServer(int port, int statusResponseCode) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, 200, "running"));
        server.createContext("/bulkactions/status", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("status received: " + body);
            statuses.add(body);
            answer(exchange, statusResponseCode, statusResponseCode == 200 ? "ok" : "refused");
        });
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int code = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        new AdminServer(Integer.parseInt(args[0]), code).start();
        System.out.println("admin server stand-in on port " + args[0] + ", status push answers " + code);
    }
}
