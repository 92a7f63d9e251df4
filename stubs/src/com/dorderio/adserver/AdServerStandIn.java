package com.dorderio.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the ad server, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers the SDK's requests from the data files in stubs/data. Each ad endpoint (/utility, /abs,
 * /rmi, /smartwall, /ol, /appwall, /video) answers the files queued for it, in order, the last
 * one again and again; with none queued, its own file (utility.json) or that it has no ad. It serves the creatives in
 * stubs/data/creative, records every request (trackers under /track/ included), and, set as the
 * JVM's http proxy, answers requests for other hosts by their file type: a script gets the MRAID
 * script, an image the icon, a page the opt-out page. Everything else, https tunnels among it, is
 * refused. "${base}" in a data file becomes the server's own address.
 */
public final class AdServerStandIn {
    private static final Path DATA = Paths.get(System.getProperty("adserver.data", "stubs/data"));

    /**
     * One request as the server saw it.
     */
    public static final class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final boolean proxied;

        Hit(String method, String path, String query, String body, boolean proxied) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.proxied = proxied;
        }
    }

    private final HttpServer server;
    private final Map<String, Deque<String>> answers = new HashMap<>();
    private final List<Hit> hits = Collections.synchronizedList(new ArrayList<>());

    public AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Routes the JVM's http and https requests for other hosts through this server.
     */
    public void proxyEverything() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    /**
     * A data file as the server sends it.
     */
    public String text(String name) throws IOException {
        return Files.readString(DATA.resolve(name)).replace("${base}", base());
    }

    public synchronized void answer(String endpoint, String... files) {
        answers.put(endpoint, new ArrayDeque<>(List.of(files)));
    }

    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public int count(String path) {
        int count = 0;
        for (Hit hit : hits()) {
            if (hit.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    public void stop() {
        server.stop(0);
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        boolean proxied = uri.getHost() != null && !uri.getHost().equals("127.0.0.1");
        String path = uri.getPath() == null ? "" : uri.getPath();
        hits.add(new Hit(exchange.getRequestMethod(), path, uri.getRawQuery(), body, proxied));
        if (proxied) {
            serveFile(exchange, byType(path));
        } else if (path.startsWith("/creative/")) {
            serveFile(exchange, "creative/" + path.substring("/creative/".length()));
        } else if (path.startsWith("/track/")) {
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (isEndpoint(path)) {
            serveFile(exchange, nextAnswer(path.substring(1)));
        } else {
            send(exchange, 404, "text/plain", "unknown".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean isEndpoint(String path) {
        return List.of("/utility", "/abs", "/rmi", "/smartwall", "/ol", "/appwall", "/video").contains(path);
    }

    private synchronized String nextAnswer(String endpoint) {
        Deque<String> queue = answers.get(endpoint);
        if (queue == null || queue.isEmpty()) {
            return Files.isRegularFile(DATA.resolve(endpoint + ".json")) ? endpoint + ".json" : "no-ad.json";
        }
        return queue.size() > 1 ? queue.poll() : queue.peek();
    }

    private static String byType(String path) {
        if (path.endsWith(".js")) {
            return "mraid.js";
        }
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif")) {
            return "creative/icon.png";
        }
        if (path.endsWith(".html") || path.endsWith(".htm") || path.endsWith("/")) {
            return "opt-out.html";
        }
        return null;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = name == null ? null : DATA.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "unknown".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = contentType(name);
        if (type.startsWith("text") || type.endsWith("json") || type.endsWith("xml") || type.endsWith("javascript")) {
            data = new String(data, StandardCharsets.UTF_8).replace("${base}", base()).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, data);
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "text/html";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
