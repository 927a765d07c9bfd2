/*
 * Test harness that runs an in-process HTTP server as the console, points the client at it through
 * system properties, boots the client and waits for its app config. Config requests are answered
 * from JSON resources; every other request under /agent/ is recorded in POSTS after its form body
 * is parsed and sorted, and its MD5 signature is recomputed in SecurityUtil's order to fill
 * BAD_SIGNATURES. start runs its body once per JVM and must come before any test reads these
 * lists.
 */
package com.talrinor.sgm.client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talrinor.sgm.client.config.SgmClientContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts a console on 127.0.0.1 (config from test resources, posts recorded and their signatures
 * checked), then the client the way the agent does, once per test JVM.
 */
public class ClientFixture {
    /**
     * Must equal sgm.security.salt as set in start; FlumeSinkTest rebuilds signatures with it too.
     */
    public static final String SALT = "s3cret";
    /** Each post as "path app=..&class=..", parameters sorted. */
    public static final List<String> POSTS = new CopyOnWriteArrayList<String>();
    /**
     * Posts whose Auth-Signature header differs from the recomputed MD5, in the same line format
     * as POSTS.
     */
    public static final List<String> BAD_SIGNATURES = new CopyOnWriteArrayList<String>();
    /**
     * Set on the first start, which makes later calls return at once.
     */
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // Port 0 lets the OS choose a free port, which is then written into sgm.server.address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agent/", ClientFixture::handle);
        server.start();
        // These properties must be set before the client classes load, since values such as
        // SecurityUtil's are read once in static initializers.
        System.setProperty("sgm.server.address", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("sgm.app.name", "test-app");
        System.setProperty("sgm.jvm.interval", "2");
        System.setProperty("sgm.config.fetch.interval", "600");
        System.setProperty("sgm.security.enable", "true");
        System.setProperty("sgm.security.user", "ops");
        System.setProperty("sgm.security.salt", SALT);
        // Class.forName runs ProxyHandler's static initialization, which is what starts the client
        // here.
        Class.forName(ProxyHandler.class.getName());
        // Polls up to 100 times at 100 ms, about ten seconds, for the first fetched config; if
        // none arrives it returns without failing.
        for (int i = 0; i < 100 && SgmClientContext.getContext().getAppConfig() == null; i++) {
            Thread.sleep(100);
        }
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        if (path.equals("/agent/config")) {
            // Drops the first four characters of the query and serves /console/<rest>.json; a
            // query shorter than four characters throws.
            InputStream in = ClientFixture.class.getResourceAsStream("/console/" + exchange.getRequestURI().getQuery().substring(4) + ".json");
            body = read(in);
        } else {
            // The TreeMap sorts by key while repeated keys keep their arrival order, matching the
            // order md5Sign signs in.
            Map<String, List<String>> params = parse(new String(read(exchange.getRequestBody()), "UTF-8"));
            List<String> pairs = new ArrayList<String>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                for (String value : e.getValue()) {
                    pairs.add(e.getKey() + "=" + value);
                }
            }
            String line = path + " " + String.join("&", pairs);
            Headers headers = exchange.getRequestHeaders();
            // Mirrors md5Sign: consumer key, joined pairs, timestamp, nonce, then the salt.
            String signed = headers.getFirst("Auth-Consumer-Key") + String.join("&", pairs)
                    + headers.getFirst("Auth-Timestamp") + headers.getFirst("Auth-Nonce") + SALT;
            if (!md5(signed).equals(headers.getFirst("Auth-Signature"))) {
                BAD_SIGNATURES.add(line);
            }
            POSTS.add(line);
        }
        // a flaky path fails every other request
        int status = path.equals("/agent/flaky") && POSTS.indexOf(path + " ") == POSTS.lastIndexOf(path + " ") ? 500 : 200;
        // In the status above, indexOf and lastIndexOf agree only while POSTS holds exactly one
        // "/agent/flaky " line, so the first such post gets 500 and each later one 200; a length
        // of -1 tells HttpServer no body follows.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, List<String>> parse(String form) throws java.io.IOException {
        Map<String, List<String>> params = new TreeMap<String, List<String>>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                // Limit 2 keeps later "=" signs in the value, so a=b=c gives key a and value b=c.
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
                        .add(URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Same lower-case hex MD5 as DigestUtils, used by the tests to recompute expected signatures.
     */
    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Waits up to ten seconds for an item that contains the text. */
    public static String await(List<String> items, String text) throws InterruptedException {
        // 200 polls 50 ms apart make the ten seconds; the list is rescanned each time, so late
        // items are still found.
        for (int i = 0; i < 200; i++) {
            for (String item : items) {
                if (item.contains(text)) {
                    return item;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no item with " + text);
    }
}
