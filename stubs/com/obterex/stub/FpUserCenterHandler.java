/*
 * Stand-in for the FP user center's server (the fpUserCenter "base_server") that
 * com.obterex.sdk.account.impl.AccountInternal (/userapi/*) and RoleManagementApi
 * (/rolesapi/get_dw_bind_list) call. A request body is the Base64 of the AES-CBC encrypted JSON (the
 * app's api_key and api_iv), its AUTH header the hex HMAC-SHA256 of that JSON with the app's app_secret,
 * its Sec-Tag "<app_id>-v1"; an unknown app, a body that does not decrypt or a wrong AUTH is refused with
 * HTTP 403. The answer {code, msg, data} is encrypted the same way. It keeps accounts (an email or phone
 * and a password), session keys and the profile bound to each role (by fpid); an account's roles are
 * the passport accounts bound to "kg:<uid>".
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FpUserCenterHandler implements HttpHandler {
    /** The example's app: app_id, api_key, api_iv, app_secret (what its fpUserCenter config names). */
    public static final String APP_ID = "2001", API_KEY = "fp-example-key16", API_IV = "fp-example-iv-16",
            APP_SECRET = "fp-example-secret";
    static final Map<String, String[]> APPS = Map.of(APP_ID, new String[]{API_KEY, API_IV, APP_SECRET});
    static final int OK = 0, E_PARAM = 110001, SESSION_INVALID = 110002, E_ACCOUNT_TAKEN = 110003, E_LOGIN = 110004;

    static final class Account {
        final long uid;
        final String account, password;
        /** fpid to the role's nick name and avatar */
        final Map<String, String[]> profiles = new ConcurrentHashMap<>();

        Account(long uid, String account, String password) {
            this.uid = uid;
            this.account = account;
            this.password = password;
        }
    }

    private static final AtomicLong nextUid = new AtomicLong(800000);
    private static final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    /** "login_type:account" to uid */
    private static final Map<String, Long> logins = new ConcurrentHashMap<>();
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String tag = String.valueOf(exchange.getRequestHeaders().getFirst("Sec-Tag"));
        String[] app = APPS.get(tag.endsWith("-v1") ? tag.substring(0, tag.length() - 3) : "");
        String plain;
        try {
            plain = new String(cipher(Cipher.DECRYPT_MODE, app).doFinal(
                    Base64.getDecoder().decode(StubServer.body(exchange).trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("fp user center: refused " + exchange.getRequestURI() + ", unknown app or body (" + tag + ")");
            StubServer.reply(exchange, 403, "{\"msg\":\"unknown app or body\"}");
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("AUTH"));
        if (!MessageDigest.isEqual(PassportHandler.hmacHex(plain, app[2]).getBytes(StandardCharsets.UTF_8),
                auth.getBytes(StandardCharsets.UTF_8))) {
            System.out.println("fp user center: refused " + exchange.getRequestURI() + ", AUTH does not sign the body");
            StubServer.reply(exchange, 403, "{\"msg\":\"bad AUTH\"}");
            return;
        }
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(plain);
            synchronized (FpUserCenterHandler.class) {
                answer = serve(exchange.getRequestURI().getPath(), request);
            }
        } catch (JSONException e) {
            StubServer.reply(exchange, 400, "{\"msg\":\"not JSON\"}");
            return;
        }
        try {
            StubServer.reply(exchange, 200, Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, app)
                    .doFinal(answer.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Cipher cipher(int mode, String[] app) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(app[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(app[1].getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static JSONObject serve(String path, JSONObject r) throws JSONException {
        Account account;
        switch (path) {
            case "/userapi/get_config":
                return answer(OK, new JSONObject().put("default_login_type", 102));
            case "/userapi/register":
                String login = r.optInt("login_type") + ":" + r.optString("account");
                if (r.optString("account").isEmpty() || r.optString("password").isEmpty()) {
                    return answer(E_PARAM, null);
                }
                if (logins.containsKey(login)) {
                    return answer(E_ACCOUNT_TAKEN, null);
                }
                account = new Account(nextUid.incrementAndGet(), r.optString("account"), r.optString("password"));
                accounts.put(account.uid, account);
                logins.put(login, account.uid);
                return user(account, null);
            case "/userapi/login":
                account = accounts.get(logins.getOrDefault(r.optInt("login_type") + ":" + r.optString("account"), 0L));
                return account == null || !account.password.equals(r.optString("password"))
                        ? answer(E_LOGIN, null) : user(account, null);
            case "/userapi/verify":
                account = accounts.get(r.optLong("uid"));
                return account == null || !account.password.equals(r.optString("password"))
                        ? answer(E_LOGIN, null) : user(account, null);
            case "/userapi/check_session":
            case "/userapi/bind_role":
            case "/rolesapi/get_dw_bind_list":
                String key = r.optString("session_key");
                account = accounts.get(sessions.getOrDefault(key, 0L));
                if (account == null) {
                    return answer(SESSION_INVALID, null);
                }
                if (path.equals("/userapi/bind_role")) {
                    account.profiles.put(r.optString("fpid"), new String[]{r.optString("nick_name"), r.optString("avatar")});
                } else if (path.startsWith("/rolesapi/")) {
                    return answer(OK, new JSONObject().put("roles", roles(account)));
                }
                return user(account, key);
            default:
                return answer(E_PARAM, null);
        }
    }

    /** The passport accounts bound to kg:<uid>, by fpid, each with the profile bound to it. */
    private static JSONArray roles(Account account) throws JSONException {
        JSONArray roles = new JSONArray();
        for (PassportHandler.Account role : PassportHandler.boundTo("kg:" + account.uid)) {
            String[] profile = account.profiles.getOrDefault(role.fpid, new String[]{"", ""});
            roles.put(new JSONObject().put("fpid", Long.parseLong(role.fpid))
                    .put("nick_name", profile[0]).put("avatar", profile[1]));
        }
        return roles;
    }

    /** The user with the given session key, or a new one. */
    private static JSONObject user(Account account, String sessionKey) throws JSONException {
        if (sessionKey == null) {
            sessionKey = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionKey, account.uid);
        }
        return answer(OK, new JSONObject().put("uid", account.uid).put("session_key", sessionKey)
                .put("name", account.account));
    }

    private static JSONObject answer(int code, JSONObject data) throws JSONException {
        String msg = code == OK ? "success" : code == SESSION_INVALID ? "session expired" : code == E_ACCOUNT_TAKEN
                ? "account already exists" : code == E_LOGIN ? "wrong account or password" : "bad request";
        return new JSONObject().put("code", code).put("msg", msg)
                .put("data", data == null ? JSONObject.NULL : data);
    }
}
