/*
 * Stand-in for the community server's image API: POST /community/upload_image
 * ?api_key=&timestamp=&sign=md5(api_key:timestamp:api_secret) with multipart parts (the api key is a
 * game id of StubServer.GAMES, its secret the game's key) keeps each picture and answers
 * {"code":0,"data":{"urls":[...]}}; GET /community/images/<name> serves a kept picture.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
            StubServer.reply(exchange, 200, "application/octet-stream", image);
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
        List<StubServer.Part> parts = StubServer.parts(exchange);
        if (parts == null) {
            StubServer.reply(exchange, 400, "{\"code\":2,\"msg\":\"not multipart\"}");
            return;
        }
        List<String> urls = new ArrayList<>();
        for (StubServer.Part part : parts) {
            if (part.filename() == null) {
                continue;
            }
            int dot = part.filename().lastIndexOf('.');
            String name = COUNTER.incrementAndGet() + (dot < 0 ? "" : part.filename().substring(dot));
            IMAGES.put(name, part.data());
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
