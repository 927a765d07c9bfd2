/*
 * Stand-in for the monitoring console (sgm-console), which cannot be had here. Written from the
 * client's calls; JDK only. Run: java stubs/ConsoleStandIn.java <port> <config folder> [salt]
 *
 * GET  /agent/config?app=<app>  the file <app>.json of the config folder (gzip when accepted), 404 without one
 * POST /agent/...               prints "POST <path> <key=value&...>" (keys sorted) and answers 200
 * With a salt, a request whose Auth-Signature does not match md5Hex(user + sorted params + timestamp
 * + nonce + salt) is answered 401.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class ConsoleStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        String salt = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/agent/", exchange -> {
            try {
                handle(exchange, folder, salt);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("console stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, Path folder, String salt) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String form = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, List<String>> params = parse(form);
        List<String> pairs = new ArrayList<>();
        params.forEach((key, values) -> values.forEach(value -> pairs.add(key + "=" + value)));
        String joined = String.join("&", pairs);
        if (salt != null && !signed(exchange.getRequestHeaders(), joined, salt)) {
            System.out.println("401 " + exchange.getRequestMethod() + " " + path + " " + joined);
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        if (post) {
            System.out.println("POST " + path + " " + joined);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String app = params.containsKey("app") ? params.get("app").get(0) : "";
        Path file = folder.resolve(app + ".json");
        if (!path.equals("/agent/config") || app.contains("/") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(body);
            }
            body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parse(String form) {
        Map<String, List<String>> params = new TreeMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static boolean signed(Headers headers, String joined, String salt) throws Exception {
        String signature = headers.getFirst("Auth-Signature");
        String text = headers.getFirst("Auth-Consumer-Key") + joined + headers.getFirst("Auth-Timestamp")
                + headers.getFirst("Auth-Nonce") + salt;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        return md5.toString().equals(signature);
    }
}
