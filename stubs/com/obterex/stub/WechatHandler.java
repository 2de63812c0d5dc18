/*
 * Stand-in for WeChat's web API (api.weixin.qq.com), which the WeChat helper calls by its fixed host: the
 * runs map that host to this machine (jdk.net.hosts.file, stubs/hosts) and this server listens for it on
 * port 443, with the same localhost key (it names that host too).
 *   GET /sns/oauth2/access_token?appid&secret&code&grant_type -> {access_token, expires_in, openid, scope}
 *   GET /sns/userinfo?openid&access_token                     -> {openid, nickname, sex, headimgurl}
 * It knows the WeChat apps in APPS (app id to secret); an auth code, made by the stand-in WeChat app, names
 * the app and the WeChat user and is good once; errors answer {errcode, errmsg}.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class WechatHandler implements HttpHandler {
    /** The WeChat apps this server knows: app id to app secret. */
    public static final Map<String, String> APPS = new ConcurrentHashMap<>(Map.of("wx_example_app", "wx-example-secret"));
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    /** Access token to openid. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Listens as api.weixin.qq.com on port 443 of this machine. */
    static void listen(SSLContext ssl) {
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/sns/", new WechatHandler());
            https.start();
        } catch (IOException e) {
            System.out.println("WeChat web API stand-in not listening on 443: " + e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.fields(exchange.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        try {
            if (exchange.getRequestURI().getPath().endsWith("/oauth2/access_token")) {
                String appId = q.get("appid");
                String[] code = decode(q.get("code"));
                if (appId == null || !q.getOrDefault("secret", "").equals(APPS.get(appId))) {
                    answer.put("errcode", 40125).put("errmsg", "invalid appsecret");
                } else if (code == null || !code[0].equals(appId) || !usedCodes.add(q.get("code"))) {
                    answer.put("errcode", 40029).put("errmsg", "invalid code");
                } else {
                    String token = UUID.randomUUID().toString();
                    String openId = "o" + StubServer.md5(appId + ":" + code[1]).substring(0, 20);
                    tokens.put(token, openId + ":" + code[1]);
                    answer.put("access_token", token).put("expires_in", 7200).put("openid", openId).put("scope", "snsapi_userinfo");
                }
            } else {
                String user = tokens.get(q.getOrDefault("access_token", ""));
                if (user == null || !user.startsWith(q.get("openid") + ":")) {
                    answer.put("errcode", 40001).put("errmsg", "invalid credential");
                } else {
                    answer.put("openid", q.get("openid")).put("nickname", user.substring(user.indexOf(':') + 1))
                            .put("sex", 1).put("headimgurl", "");
                }
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("errcode", -1, "errmsg", String.valueOf(e)));
        }
        StubServer.reply(exchange, 200, answer.toString());
    }

    /** {app id, user} of an auth code, or null. */
    private static String[] decode(String code) {
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(code), StandardCharsets.UTF_8).split(":");
            return parts.length == 3 ? parts : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
