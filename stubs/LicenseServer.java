/*
 * Stand-in for the maker's licence and update server, which can't be had here.
 * It serves what EssexLicense asks, on 127.0.0.1 only, and refuses every licence key.
 * Run with the JDK alone: java stubs/LicenseServer.java PORT LATEST_VERSION
 * and point the program at it: LICENSE_HOST=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latestVersion = args[1];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/validate/", LicenseServer::refuseKey);
        server.createContext("/activation/", LicenseServer::refuseKey);
        server.createContext("/update/", exchange ->
                answer(exchange, "GET", 200, "{\"version\": \"" + latestVersion + "\"}"));
        server.createContext("/ga/", exchange ->
                answer(exchange, "GET", 200, "{\"ga\": \"GA1.1." + ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE)
                        + "." + System.currentTimeMillis() / 1000 + "\"}"));
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + port + ", latest version " + latestVersion);
    }

    // POST key (Base64), uhid and uuid: no key is valid here
    private static void refuseKey(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], field.length > 1 ? field[1] : "");	// sent as it is, not URL-encoded
        }
        if (!form.containsKey("key") || !form.containsKey("uhid") || !form.containsKey("uuid")) {
            answer(exchange, "POST", 400, "{\"status\": \"undefined\", \"error\": \"key, uhid and uuid are required\"}");
            return;
        }
        String key = new String(Base64.getMimeDecoder().decode(form.get("key")), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestURI().getPath() + ": refusing key " + key);
        answer(exchange, "POST", 200, "{\"status\": \"invalid\"}");
    }

    // one line of JSON: {"response": {...}}
    private static void answer(HttpExchange exchange, String method, int code, String response) throws IOException {
        if (!exchange.getRequestMethod().equals(method)) {
            code = 405;
            response = "{\"error\": \"use " + method + "\"}";
        }
        byte[] body = ("{\"response\": " + response + "}\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
