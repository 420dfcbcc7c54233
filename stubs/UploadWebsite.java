// Stand-in for the upload website that MyCellTracker talks to, which can't be had here. On 127.0.0.1
// it hands out a nonce per session, keeps the points sent with that nonce ("0" answers a refusal) and
// lists a session's points at /route/<session id>. Run: java stubs/UploadWebsite.java [port, 8089]
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadWebsite {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Map<String, String> nonces = new HashMap<>();
        Map<String, String> routes = new HashMap<>();
        // Without an executor the server handles one request at a time, so the maps need no lock.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
            String path = exchange.getRequestURI().getPath();
            String sessionId = query.getOrDefault("sessionid", "");
            String answer = "0";
            if (path.startsWith("/route/")) {
                String id = path.substring("/route/".length());
                answer = "Route " + id + "\n" + routes.getOrDefault(id, "");
            } else if (!sessionId.isEmpty() && "nonce".equals(query.get("gpstracker"))) {
                answer = UUID.randomUUID().toString();
                nonces.put(sessionId, answer);
            } else if (query.containsKey("latitude") && nonces.containsKey(sessionId)
                    && nonces.get(sessionId).equals(query.get("nonce"))) {
                routes.merge(sessionId, query.get("date") + "  " + query.get("latitude") + ", " + query.get("longitude")
                        + "  accuracy " + query.get("accuracy") + " m  total " + query.get("distance") + " m\n", String::concat);
                answer = "1";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Upload website stand-in on http://127.0.0.1:" + port + "/");
    }
}
