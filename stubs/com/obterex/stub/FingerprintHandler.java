/*
 * Stand-in for the device fingerprint server: POST /fingerprint/token with device_id, app_id and
 * package (a form) gives the device a token, kept in memory, the same one each time the device of a
 * known game asks ({"code":0,"token":...}); a missing device id or an unknown game is refused.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FingerprintHandler implements HttpHandler {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.reply(exchange, 405, "{\"code\":405,\"message\":\"POST only\"}");
            return;
        }
        Map<String, String> fields = StubServer.fields(StubServer.body(exchange));
        String deviceId = fields.getOrDefault("device_id", "");
        String appId = fields.getOrDefault("app_id", "");
        if (deviceId.isEmpty()) {
            StubServer.reply(exchange, 400, "{\"code\":1,\"message\":\"device_id missing\"}");
        } else if (!StubServer.GAMES.containsKey(appId)) {
            StubServer.reply(exchange, 403, "{\"code\":2,\"message\":\"unknown app_id\"}");
        } else {
            String token = tokens.computeIfAbsent(appId + "/" + deviceId, key -> UUID.randomUUID().toString().replace("-", ""));
            StubServer.reply(exchange, 200, "{\"code\":0,\"token\":\"" + token + "\"}");
        }
    }
}
