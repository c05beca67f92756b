package cn.teltatia.logatherer.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the gatherer server, which is not part of this project.
 * Takes the batches that the appenders post to /log (and /log/) on loopback, prints one line per entry
 * and answers "ok"; a wrong key or a body that is not a JSON array of entries gets another answer.
 * Arguments: [port, default 9001] [password, default 123456].
 */
public class GathererStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
        String password = args.length > 1 ? args[1] : "123456";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/log", exchange -> handle(exchange, password));
        server.start();
        System.out.println("gatherer stub listening on " + server.getAddress() + " /log");
    }

    private static void handle(HttpExchange exchange, String password) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !("/log".equals(path) || "/log/".equals(path))) {
            answer(exchange, 404, "not found");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!password.equals(query.get("key"))) {
            answer(exchange, 200, "wrong key");
            return;
        }
        JsonNode entries;
        try {
            entries = MAPPER.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            entries = null;
        }
        if (entries == null || !entries.isArray()) {
            answer(exchange, 200, "body is not a JSON array of entries");
            return;
        }
        for (JsonNode entry : entries) {
            if (!entry.isObject() || !entry.has("msg") || !entry.has("logIndex")) {
                answer(exchange, 200, "body is not a JSON array of entries");
                return;
            }
        }
        for (JsonNode entry : entries) {
            System.out.println(String.format("[%s@%s] #%d level=%d %s: %s", query.get("serviceName"),
                    query.get("hostName"), entry.path("logIndex").asLong(), entry.path("level").asInt(),
                    entry.path("loggerName").asText(), entry.path("msg").asText().stripTrailing()));
        }
        answer(exchange, 200, "ok");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
