// Stand-in for the note and bookmark server (outside, not to be had here): a JDK HttpServer on
// this machine that keeps each user's bookmarks and notes per book and answers uploads and
// "changes since" queries from what was uploaded. See README.
//   POST /{bookmarks|notes}/upload?userId=U   body: the mark as JSON (with uuid and bookId)
//   GET  /{bookmarks|notes}/sync?userId=U&bookId=B&since=T
//        -> {"time": server time, "list": [marks changed after T]}
// Start: java -cp target/classes:<gson> com.elnoren.reader.server.MarkServer [port]
package com.elnoren.reader.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MarkServer {
    private final HttpServer server;
    /** kind/user/book -> uuid -> [mark, time it was stored] */
    private final Map<String, Map<String, Object[]>> marks = new HashMap<>();
    private long clock;

    public MarkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MarkServer server = new MarkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        server.start();
        System.out.println("mark server: " + server.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private synchronized long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        String kind = path.length == 3 ? path[1] : "";
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!kind.equals("bookmarks") && !kind.equals("notes") || query.get("userId") == null) {
            status = 404;
        } else if (path[2].equals("upload")) {
            JsonObject mark = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            synchronized (this) {
                book(kind, query.get("userId"), mark.get("bookId").getAsString())
                        .put(mark.get("uuid").getAsString(), new Object[]{mark, tick()});
            }
            answer.addProperty("result", 1);
        } else if (path[2].equals("sync")) {
            String since = query.get("since");
            long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (Object[] entry : book(kind, query.get("userId"), query.get("bookId")).values()) {
                    if ((Long) entry[1] > after) {
                        list.add((JsonObject) entry[0]);
                    }
                }
                answer.addProperty("time", tick());
            }
            answer.add("list", list);
        } else {
            status = 404;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object[]> book(String kind, String user, String book) {
        String key = kind + "/" + user + "/" + book;
        Map<String, Object[]> map = marks.get(key);
        if (map == null) {
            map = new LinkedHashMap<>();
            marks.put(key, map);
        }
        return map;
    }
}
