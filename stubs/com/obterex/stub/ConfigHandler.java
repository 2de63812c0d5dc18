/*
 * Stand-in for the SDK's config server that com.obterex.sdk.utils.ConfigUtils calls at install:
 *   POST /api/config  game_id, timestamp, signature = md5("game_id:timestamp:game key")
 *   -> {"status":1,"data":{"modules":[...], "<module>":{...}}}, or {"status":0,"error":1001} for a game it
 *      doesn't know or a wrong signature.
 * It serves the install config of the modules in MODULES, the ones joined into the build.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConfigHandler implements HttpHandler {
    /**
     * The modules served, in install order: name to its config, "$SERVER" standing for this server's
     * "localhost:port". One line per joined module.
     */
    static final Map<String, String> MODULES = new LinkedHashMap<>();
    static {
        MODULES.put("bi", "{\"bi_app_tag\":\"" + LogCollectorHandler.BI_APP_TAG + "\",\"bi_app_key\":\"" + LogCollectorHandler.BI_APP_KEY
                + "\",\"data_version\":\"2.0\",\"log_server_url\":\"https://$SERVER" + LogCollectorHandler.PATH + "\",\"cache_threshold\":3}");
        MODULES.put("rum", "{\"rum_app_id\":\"10001\",\"rum_app_tag\":\"" + LogCollectorHandler.RUM_APP_TAG + "\",\"rum_app_key\":\"" + LogCollectorHandler.RUM_APP_KEY
                + "\",\"rum_version\":\"1.0\",\"log_server_url\":\"https://$SERVER" + LogCollectorHandler.PATH + "\",\"cache_threshold\":2}");
        MODULES.put("account", "{\"enable_welcome_msg\":true,\"enable_force_binding_window\":true,\"force_binding_after_seconds\":604800,"
                + "\"enable_bind_account\":true,\"enable_switch_account\":true,\"enable_change_password\":true,\"enable_logout\":true}");
        MODULES.put("payment", "{\"adapters\":[\"googleiab\"],\"googleiab\":{\"payment_app_id\":\"10001\",\"payment_server_url\":\"https://$SERVER" + PaymentHandler.PATH + "\",\"products\":[\"gems_100\",\"gems_500\",\"vip_subscription_month\"]}}");
        // no helper: a package channel's social helpers come from the SDK's sdk_settings
        MODULES.put("social", "{\"adapters\":[]}");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = StubServer.fields(StubServer.body(exchange));
        String gameId = fields.get("game_id");
        String key = gameId == null ? null : StubServer.GAMES.get(gameId);
        if (key == null || !StubServer.md5(gameId + ":" + fields.get("timestamp") + ":" + key).equals(fields.get("signature"))) {
            StubServer.reply(exchange, 200, "{\"status\":0,\"error\":1001}");
            return;
        }
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            JSONObject config = new JSONObject();
            JSONArray modules = new JSONArray();
            for (Map.Entry<String, String> module : MODULES.entrySet()) {
                modules.put(module.getKey());
                config.put(module.getKey(), new JSONObject(module.getValue().replace("$SERVER", host)));
            }
            config.put("modules", modules);
            StubServer.reply(exchange, 200, new JSONObject().put("status", 1).put("data", config).toString());
        } catch (Exception e) {
            StubServer.reply(exchange, 500, "{\"status\":0,\"error\":1000}");
        }
    }
}
