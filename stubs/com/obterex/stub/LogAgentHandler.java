/*
 * Stand-in for the log server of the fpx platform's log agent (FunLogAgent): POST
 * /fpx/log?app_id=&timestamp=&num=&sign=md5(app_id:timestamp:app_key), one JSON event a line. It
 * checks the signature with the game's key (StubServer.GAMES) and the count, and keeps the events.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogAgentHandler implements HttpHandler {
    public static final String PATH = "/fpx/log";
    /** Every event line received, in order. */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.fields(exchange.getRequestURI().getRawQuery());
        String body = StubServer.body(exchange);
        String key = StubServer.GAMES.get(query.getOrDefault("app_id", ""));
        if (!"POST".equals(exchange.getRequestMethod()) || key == null
                || !StubServer.md5(query.get("app_id") + ":" + query.get("timestamp") + ":" + key).equals(query.get("sign"))) {
            StubServer.reply(exchange, 403, "{\"code\":1,\"msg\":\"bad app or signature\"}");
            return;
        }
        String[] lines = body.isEmpty() ? new String[0] : body.split("\n");
        if (!String.valueOf(lines.length).equals(query.get("num"))) {
            StubServer.reply(exchange, 400, "{\"code\":2,\"msg\":\"num does not match the body\"}");
            return;
        }
        EVENTS.addAll(List.of(lines));
        System.out.println("[log agent server] " + lines.length + " events: " + body);
        StubServer.reply(exchange, 200, "{\"code\":0,\"received\":" + lines.length + "}");
    }
}
