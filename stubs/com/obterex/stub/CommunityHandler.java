/*
 * Stand-in for the community server's image API: POST /community/upload_image
 * ?api_key=&timestamp=&sign=md5(api_key:timestamp:api_secret) with multipart parts (the api key is a
 * game id of StubServer.GAMES, its secret the game's key) keeps each picture and answers
 * {"code":0,"data":{"urls":[...]}}; GET /community/images/<name> serves a kept picture.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommunityHandler implements HttpHandler {
    public static final String PATH = "/community/";
    /** The pictures kept, by name. */
    public static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PATH + "images/") && "GET".equals(exchange.getRequestMethod())) {
            byte[] image = IMAGES.get(path.substring((PATH + "images/").length()));
            if (image == null) {
                StubServer.reply(exchange, 404, "{\"code\":404,\"msg\":\"no such image\"}");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
            return;
        }
        if (!path.equals(PATH + "upload_image") || !"POST".equals(exchange.getRequestMethod())) {
            StubServer.reply(exchange, 404, "{\"code\":404,\"msg\":\"no such api\"}");
            return;
        }
        Map<String, String> query = StubServer.fields(exchange.getRequestURI().getRawQuery());
        String secret = StubServer.GAMES.get(query.getOrDefault("api_key", ""));
        if (secret == null || !StubServer.md5(query.get("api_key") + ":" + query.get("timestamp") + ":" + secret).equals(query.get("sign"))) {
            StubServer.reply(exchange, 403, "{\"code\":1,\"msg\":\"bad api key or signature\"}");
            return;
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(raw);
        if (b < 0) {
            StubServer.reply(exchange, 400, "{\"code\":2,\"msg\":\"not multipart\"}");
            return;
        }
        // ISO-8859-1 keeps each byte as one char, so the parts' bytes come back unchanged.
        String body = raw.toString(StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(b + "boundary=".length()).trim();
        java.util.List<String> urls = new java.util.ArrayList<>();
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.contains("filename=\"")) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String filename = head.substring(head.indexOf("filename=\"") + 10);
            filename = filename.substring(0, filename.indexOf('"'));
            String data = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int dot = filename.lastIndexOf('.');
            String name = COUNTER.incrementAndGet() + (dot < 0 ? "" : filename.substring(dot));
            IMAGES.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            urls.add("\"https://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "images/" + name + "\"");
        }
        if (urls.isEmpty()) {
            StubServer.reply(exchange, 400, "{\"code\":3,\"msg\":\"no image\"}");
            return;
        }
        System.out.println("[community server] kept " + urls.size() + " pictures: " + urls);
        StubServer.reply(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"urls\":[" + String.join(",", urls) + "]}}");
    }
}
