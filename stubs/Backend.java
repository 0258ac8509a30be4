// Stand-in for the site's backend, which can't be had here: a server on this machine that answers
// GET /api/mobile/registerToken, records each token with its app and platform, and prints what it
// recorded. Start it with: java stubs/Backend.java [port]   (port 8080 when none is given)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Backend {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String> tokens = new LinkedHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/mobile/registerToken", exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            int status = 400;
            if ("GET".equals(exchange.getRequestMethod()) && query.get("token") != null) {
                synchronized (tokens) {
                    tokens.put(query.get("token"), "app=" + query.get("app") + " platform=" + query.get("platform"));
                    System.out.println("recorded token " + query.get("token") + " " + tokens.get(query.get("token"))
                            + " (" + tokens.size() + " in all)");
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port);
    }
}
