/*
 * Stand-in for the LorlaBex (KG) account server at kgAccountServerUrl (the example and the tests point
 * it at https://<this server>/kg). It keeps the KG accounts of the example (uid, token, name, level)
 * and the game roles of each; its pages run in no web view here, so what a page answers (the account's
 * uid and token) is played by the example's `js` command with an account below.
 *   POST /kg/api/rolelist  Authorization: Bearer <token>; account_id, token, fpid, game_id, ...
 *        {"errCode":0,"data":{account_id, roleNum, rolelist[{kingdom, city_level, fpid, player_name, game_icon, is_now, is_select}]}}
 *        errCode -102 for an unknown account, -101 for a token that isn't the account's.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KGAccountHandler implements HttpHandler {
    public static final String PATH = "/kg/";
    /** uid to {token, name, level, role count}. */
    public static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>(Map.of(
            "700001", new String[]{"kg-token-alice", "alice", "12", "2"},
            "700002", new String[]{"kg-token-bob", "bob", "7", "1"}));

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(PATH + "api/rolelist")) {
            StubServer.reply(exchange, 404, "{}");
            return;
        }
        Map<String, String> f = StubServer.fields(StubServer.body(exchange));
        String[] account = ACCOUNTS.get(f.getOrDefault("account_id", ""));
        try {
            JSONObject answer = new JSONObject();
            if (account == null) {
                answer.put("errCode", -102).put("msg", "no such account");
            } else if (!("Bearer " + account[0]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer.put("errCode", -101).put("msg", "token invalid");
            } else {
                JSONArray roles = new JSONArray();
                int count = Integer.parseInt(account[3]);
                for (int i = 1; i <= count; i++) {
                    String fpid = f.get("account_id") + "0" + i;
                    roles.put(new JSONObject().put("kingdom", String.valueOf(100 + i)).put("city_level", String.valueOf(10 + i))
                            .put("fpid", fpid).put("player_name", account[1] + "-role" + i).put("game_icon", "/icon/" + i + ".png")
                            .put("is_now", fpid.equals(f.get("fpid")) ? 1 : 0).put("is_select", 0));
                }
                answer.put("errCode", 0).put("data", new JSONObject().put("account_id", f.get("account_id"))
                        .put("roleNum", String.valueOf(count)).put("rolelist", roles));
            }
            StubServer.reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
