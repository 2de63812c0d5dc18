/*
 * Stand-in for the BI and RUM log collector: POST <url>?tag=..&timestamp=..&num=..&signature=.. with
 * num JSON lines in the body. The signature must be md5(tag:timestamp:key) for the key of an app tag
 * it was given (the tag is the app tag or the app tag and a suffix); num must match the lines. Lines
 * are stored by tag for tests and the example to read back.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogCollectorHandler implements HttpHandler {
    public static final String PATH = "/log/collect";
    /** The example game's BI and RUM apps (the served config names them). */
    public static final String BI_APP_TAG = "game10001";
    public static final String BI_APP_KEY = "bi-10001-key";
    public static final String RUM_APP_TAG = "rum10001";
    public static final String RUM_APP_KEY = "rum-10001-key";
    /** App tag to key: the BI and RUM apps whose lines are taken. */
    public static final Map<String, String> KEYS = new ConcurrentHashMap<>(Map.of(BI_APP_TAG, BI_APP_KEY, RUM_APP_TAG, RUM_APP_KEY));
    /** Each tag's posts taken, each post its lines. */
    private static final Map<String, List<List<String>>> POSTS = new ConcurrentHashMap<>();

    /** The lines stored under a tag so far, oldest first. */
    public static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        posts(tag).forEach(lines::addAll);
        return lines;
    }

    /** The posts taken under a tag so far, each as its lines. */
    public static List<List<String>> posts(String tag) {
        return new ArrayList<>(POSTS.getOrDefault(tag, List.of()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.fields(exchange.getRequestURI().getRawQuery());
        String tag = query.get("tag");
        String body = StubServer.body(exchange);
        String key = tag == null ? null : keyOf(tag);
        if (key == null || !StubServer.md5(tag + ":" + query.get("timestamp") + ":" + key).equals(query.get("signature"))) {
            StubServer.reply(exchange, 403, "{\"status\":\"error\",\"message\":\"bad signature\"}");
            return;
        }
        List<String> lines = Arrays.asList(body.split("\n"));
        if (!String.valueOf(lines.size()).equals(query.get("num"))) {
            StubServer.reply(exchange, 400, "{\"status\":\"error\",\"message\":\"num does not match the lines\"}");
            return;
        }
        POSTS.computeIfAbsent(tag, t -> new CopyOnWriteArrayList<>()).add(lines);
        System.out.println("log collector " + tag + " +" + lines.size() + ": " + body.replace("\n", "\n  "));
        StubServer.reply(exchange, 200, "{\"status\":\"ok\",\"num\":" + lines.size() + "}");
    }

    private static String keyOf(String tag) {
        for (Map.Entry<String, String> app : KEYS.entrySet()) {
            if (tag.equals(app.getKey()) || tag.startsWith(app.getKey() + ".")) {
                return app.getValue();
            }
        }
        return null;
    }
}
