/*
 * Stand-in for the LorlaBex (KG) account server at kgAccountServerUrl (the example and the tests point
 * it at https://<this server>/kg). It keeps the KG accounts of the example (uid, token, name, level);
 * their roles are the passport accounts bound to "kg:<uid>" (PassportHandler), a few made and bound at
 * start. Its pages run in no web view here, so what a page answers (the account's uid and token) is
 * played by the example's `js` command with an account below.
 *   POST /kg/api/rolelist  Authorization: Bearer <token>; account_id, token, fpid, game_id, ...
 *        {"errCode":0,"data":{account_id, roleNum, rolelist[{kingdom, city_level, fpid, player_name, game_icon, is_now, is_select}]}}
 *        the roles by fpid, the n-th named <name>-role<n>; is_now marks the role of the fpid asked with.
 *        errCode -102 for an unknown account, -101 for a token that isn't the account's.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KGAccountHandler implements HttpHandler {
    public static final String PATH = "/kg/";
    /** uid to {token, name, level, number of roles bound at start}. */
    public static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>(Map.of(
            "700001", new String[]{"kg-token-alice", "alice", "12", "2"},
            "700002", new String[]{"kg-token-bob", "bob", "7", "1"}));

    static {
        for (Map.Entry<String, String[]> account : new TreeMap<>(ACCOUNTS).entrySet()) {
            for (int i = 0; i < Integer.parseInt(account.getValue()[3]); i++) {
                PassportHandler.createBound("kg:" + account.getKey(), account.getValue()[1]);
            }
        }
    }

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
                int i = 0;
                for (PassportHandler.Account role : PassportHandler.boundTo("kg:" + f.get("account_id"))) {
                    i++;
                    roles.put(new JSONObject().put("kingdom", String.valueOf(100 + i)).put("city_level", String.valueOf(10 + i))
                            .put("fpid", role.fpid).put("player_name", account[1] + "-role" + i).put("game_icon", "/icon/" + i + ".png")
                            .put("is_now", role.fpid.equals(f.get("fpid")) ? 1 : 0).put("is_select", 0));
                }
                answer.put("errCode", 0).put("data", new JSONObject().put("account_id", f.get("account_id"))
                        .put("roleNum", String.valueOf(i)).put("rolelist", roles));
            }
            StubServer.reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
