/*
 * Stand-in for the privacy server that com.lorlabex.privacy.net.ApiManager calls: it keeps a privacy
 * config per region (cn, global), game and language, whose version can be raised (raiseVersion), and
 * serves the documents its configs link to.
 *   GET /privacy/cn?game_id&lang&pkg_channel            {"code":0,"ret":{version,timestamp,content,privacy[]}}
 *   GET /privacy/global?game_id&lang&pkg_channel&version {"code":0,"ret":{version,content,privacy[],pop_*,confirm_*}}
 *   GET /privacy/document?game_id&lang&key               an HTML page
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrivacyHandler implements HttpHandler {
    /** The documents, by the keys of com.lorlabex.privacy.Constant, and their titles. */
    private static final Map<String, String> DOCUMENTS = Map.of(
            "PRIVACY_POLICY", "Privacy Policy",
            "TERMS_OF_USE", "Terms of Use",
            "SPECIFIED_COMMERCIAL_TRANSACTION_LAW", "Specified Commercial Transactions Act",
            "FUND_SETTLEMENT_METHOD", "Payment Services Act");
    /** "region|game|lang" to {version, timestamp (seconds)}; a config starts at version 1. */
    private static final Map<String, long[]> VERSIONS = new ConcurrentHashMap<>();

    /** Raises the version of a config (region "cn" or "global") and stamps it with the time now. */
    public static long raiseVersion(String region, String gameId, String lang) {
        long[] v = VERSIONS.compute(region + "|" + gameId + "|" + lang,
                (k, old) -> new long[]{(old == null ? 1 : old[0]) + 1, System.currentTimeMillis() / 1000});
        return v[0];
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException, org.json.JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StubServer.fields(exchange.getRequestURI().getRawQuery());
        String gameId = q.getOrDefault("game_id", "");
        String lang = q.getOrDefault("lang", "");
        if (!StubServer.GAMES.containsKey(gameId)) {
            StubServer.reply(exchange, 200, new JSONObject().put("code", 1).put("msg", "unknown game: " + gameId).toString());
            return;
        }
        String docBase = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/privacy/document?game_id="
                + gameId + "&lang=" + URLEncoder.encode(lang, StandardCharsets.UTF_8) + "&key=";
        switch (path) {
            case "/privacy/cn": {
                long[] v = VERSIONS.computeIfAbsent("cn|" + gameId + "|" + lang, k -> new long[]{1, System.currentTimeMillis() / 1000});
                JSONObject ret = new JSONObject().put("version", v[0]).put("timestamp", v[1])
                        .put("content", "我们更新了《用户协议》和《隐私条款》（版本 " + v[0] + "）。请阅读后选择是否同意。")
                        .put("privacy", new JSONArray(List.of(
                                new JSONObject().put("value", "《用户协议》").put("link", docBase + "TERMS_OF_USE"),
                                new JSONObject().put("value", "《隐私条款》").put("link", docBase + "PRIVACY_POLICY"))));
                StubServer.reply(exchange, 200, new JSONObject().put("code", 0).put("ret", ret).toString());
                return;
            }
            case "/privacy/global": {
                long[] v = VERSIONS.computeIfAbsent("global|" + gameId + "|" + lang, k -> new long[]{1, System.currentTimeMillis() / 1000});
                JSONObject ret = new JSONObject().put("version", v[0])
                        .put("content", "Please read our Privacy Policy and Terms of Use (version " + v[0] + ", " + lang
                                + ") and agree to them to keep playing.")
                        .put("privacy", new JSONArray(List.of(
                                new JSONObject().put("value", "Privacy Policy").put("link", docBase + "PRIVACY_POLICY"),
                                new JSONObject().put("value", "Terms of Use").put("link", docBase + "TERMS_OF_USE"))))
                        .put("pop_title", "Privacy").put("pop_agree", "Agree").put("pop_disagree", "Disagree")
                        .put("confirm_content", "Without your consent you can't play. Leave the game?")
                        .put("confirm_do", "Leave").put("confirm_cancel", "Back");
                StubServer.reply(exchange, 200, new JSONObject().put("code", 0).put("ret", ret).toString());
                return;
            }
            case "/privacy/document": {
                String title = DOCUMENTS.get(q.getOrDefault("key", ""));
                byte[] page = ("<html><body><h1>" + (title == null ? "Not found" : title) + "</h1><p>Game " + gameId
                        + ", language " + lang + ".</p></body></html>").getBytes(StandardCharsets.UTF_8);
                StubServer.reply(exchange, title == null ? 404 : 200, "text/html; charset=utf-8", page);
                return;
            }
            default:
                StubServer.reply(exchange, 404, new JSONObject().put("code", 404).put("msg", "no such endpoint").toString());
        }
    }
}
