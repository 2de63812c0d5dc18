/*
 * Stand-in for the passport server that com.obterex.sdk.account.RequestHelper and
 * ObterexAccountWrapper.loginWithU8 call: POST /client_api.php, form fields, one "method" each,
 * signed "Authorization: FP <gameId>:<hex hmac-sha256 of k1=v1&k2=v2... in body order, game key>".
 * It keeps accounts (guest guids, emails and passwords, social bindings) and auth tokens in memory
 * and answers {"status":1,"data":{...}} or {"status":0,"error":<ObterexError int value>}. A KG account
 * ("kg:<uid>") may be bound to several accounts, its roles; social_login logs into the given fpid when it
 * is bound to platform_id, and a role switch (action_type switch_role) to no other (LOGIN_FAILED).
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every passport call with HTTP 200 and reports failures only through the status and error
 * fields of the body. A failed method, game, or signature check all give the same
 * ERROR_UNSPECIFIC. Accounts, bindings and tokens live only in static in-memory maps shared by all
 * requests. Each signed request, boundTo and createBound run under the one class lock. An auth
 * token stays valid until expireTokens drops it, since nothing else removes tokens.
 */
public final class PassportHandler implements HttpHandler {
    // the ObterexError int values the client tells apart
    static final int ERROR_UNSPECIFIC = 1000, LOGIN_FAILED = 2001, FAILED_CHANGE_PASSWORD = 2005,
            EMAIL_NOT_FOUND = 2007, BAD_PLATFORM_TYPE = 2008, INVALID_AUTH_TOKEN = 2010, REPEAT_BIND = 2013;

    /** An account: its guest guids, email and password, and social bindings (platform_id "fb:123"). */
    static final class Account {
        final String fpid;
        final long createdTs = System.currentTimeMillis() / 1000;
        String email, password;
        final Map<String, String> social = new LinkedHashMap<>();

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    private static final AtomicLong nextFpid = new AtomicLong(100000);
    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> guids = new ConcurrentHashMap<>();
    private static final Map<String, String> emails = new ConcurrentHashMap<>();
    private static final Map<String, String> platforms = new ConcurrentHashMap<>();
    /** auth token (also the U8 session key) to fpid */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String raw = StubServer.body(exchange);
        JSONObject reply;
        try {
            Map<String, String> f = StubServer.fields(raw);
            String gameId = f.get("game_id");
            if (!"POST".equals(exchange.getRequestMethod()) || gameId == null || !StubServer.GAMES.containsKey(gameId)
                    || !signed(raw, exchange.getRequestHeaders().getFirst("Authorization"), gameId)) {
                reply = error(ERROR_UNSPECIFIC);
            } else {
                synchronized (PassportHandler.class) {
                    reply = serve(f);
                }
            }
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        StubServer.reply(exchange, 200, reply.toString());
    }

    /** The signature is over the raw (decoded) pairs in the order the body holds them. */
    private static boolean signed(String raw, String authorization, String gameId) {
        StringBuilder text = new StringBuilder();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8)).append('=')
                    .append(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String expected = "FP " + gameId + ":" + hmacHex(text.toString(), StubServer.GAMES.get(gameId));
        return authorization != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                authorization.getBytes(StandardCharsets.UTF_8));
    }

    static String hmacHex(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject serve(Map<String, String> f) throws JSONException {
        String method = String.valueOf(f.get("method"));
        Account account;
        switch (method) {
            case "login":
                if (f.containsKey("email")) {
                    account = byEmail(f.get("email"));
                    if (account == null) {
                        return error(EMAIL_NOT_FOUND);
                    }
                    if (!account.password.equals(f.get("password"))) {
                        return error(LOGIN_FAILED);
                    }
                    return session(account, false);
                }
                String guid = f.get("guid");
                if (empty(guid)) {
                    return error(LOGIN_FAILED);
                }
                account = accounts.get(guids.getOrDefault(guid, ""));
                if (account == null) {
                    account = create();
                    guids.put(guid, account.fpid);
                    return session(account, true);
                }
                return session(account, false);
            case "signup":
                String email = f.get("email");
                if (empty(email) || empty(f.get("password"))) {
                    return error(LOGIN_FAILED);
                }
                if (f.containsKey("fpid")) {
                    // an email bound to the account of fpid
                    account = accounts.get(f.get("fpid"));
                    if (account == null) {
                        return error(INVALID_AUTH_TOKEN);
                    }
                    if (emails.containsKey(email) || account.email != null) {
                        return error(REPEAT_BIND);
                    }
                    setEmail(account, email, f.get("password"));
                    return session(account, false);
                }
                if (emails.containsKey(email)) {
                    return error(LOGIN_FAILED);
                }
                account = create();
                setEmail(account, email, f.get("password"));
                return session(account, true);
            case "social_login":
            case "login_with_sns":
                String platformId = f.get("platform_id");
                if (empty(platformId) || empty(f.get("access_token"))) {
                    return error(LOGIN_FAILED);
                }
                // the role (fpid) asked for when it is bound to platform_id; a role switch takes no other
                account = accounts.get(f.getOrDefault("fpid", ""));
                if (account == null || !account.social.containsKey(platformId)) {
                    if ("switch_role".equals(f.get("action_type"))) {
                        return error(LOGIN_FAILED);
                    }
                    account = accounts.get(platforms.getOrDefault(platformId, ""));
                }
                boolean isNew = account == null;
                if (isNew) {
                    account = create();
                    account.social.put(platformId, f.get("platform_name"));
                    platforms.put(platformId, account.fpid);
                }
                JSONObject data = session(account, isNew);
                data.getJSONObject("data").put("session_key", data.getJSONObject("data").getString("auth_token"));
                return data;
            case "token_login":
                account = byToken(f);
                return account == null ? error(INVALID_AUTH_TOKEN) : session(account, false);
            case "bind":
                account = byToken(f);
                if (account == null) {
                    return error(INVALID_AUTH_TOKEN);
                }
                platformId = f.get("platform_id");
                // a KG account ("kg:<uid>") is bound to each of its roles
                if (empty(platformId) || account.social.containsKey(platformId)
                        || platforms.containsKey(platformId) && !platformId.startsWith("kg:")) {
                    return error(REPEAT_BIND);
                }
                account.social.put(platformId, f.get("platform_name"));
                platforms.putIfAbsent(platformId, account.fpid);
                return session(account, false);
            case "unbind":
                account = byToken(f);
                if (account == null) {
                    return error(INVALID_AUTH_TOKEN);
                }
                if (f.containsKey("platform_id")) {
                    if (!account.social.keySet().remove(f.get("platform_id"))) {
                        return error(BAD_PLATFORM_TYPE);
                    }
                    platforms.remove(f.get("platform_id"), account.fpid);
                    for (Account role : boundTo(f.get("platform_id"))) {
                        platforms.putIfAbsent(f.get("platform_id"), role.fpid);
                    }
                } else {
                    if (account.email == null || !account.email.equals(f.get("email"))) {
                        return error(EMAIL_NOT_FOUND);
                    }
                    emails.remove(account.email);
                    account.email = null;
                    account.password = null;
                }
                data = session(account, false);
                data.getJSONObject("data").put("server_time", String.valueOf(System.currentTimeMillis() / 1000));
                return data;
            case "get_social_info":
                account = byToken(f);
                if (account == null) {
                    return error(INVALID_AUTH_TOKEN);
                }
                JSONArray infos = new JSONArray();
                for (String id : account.social.keySet()) {
                    int colon = id.indexOf(':');
                    infos.put(new JSONObject().put("social_type", id.substring(0, Math.max(colon, 0)))
                            .put("social_id", id.substring(colon + 1)));
                }
                return ok(new JSONObject().put("social_infos", infos));
            case "change_password":
                account = accounts.get(String.valueOf(f.get("fpid")));
                if (!StubServer.GAMES.get(f.get("game_id")).equals(f.get("game_key"))) {
                    return error(ERROR_UNSPECIFIC);
                }
                if (account == null || account.password == null || !account.password.equals(f.get("old_password"))
                        || empty(f.get("new_password"))) {
                    return error(FAILED_CHANGE_PASSWORD);
                }
                account.password = f.get("new_password");
                return ok(new JSONObject().put("fpid", account.fpid));
            case "reset_password":
                account = byEmail(f.get("email"));
                if (account == null) {
                    return error(EMAIL_NOT_FOUND);
                }
                return ok(new JSONObject().put("fpid", account.fpid));
            case "retrieve_signin_methods":
                return ok(new JSONObject().put("signin_methods", new JSONArray(
                        List.of("express", "email", "facebook", "vk", "wechat", "googleplus", "lorlabex", "twitter"))));
            default:
                return error(ERROR_UNSPECIFIC);
        }
    }

    /** The accounts bound to a platform id, by fpid: the roles of a KG account "kg:<uid>". */
    static synchronized List<Account> boundTo(String platformId) {
        List<Account> bound = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.social.containsKey(platformId)) {
                bound.add(account);
            }
        }
        bound.sort(Comparator.comparingLong(account -> Long.parseLong(account.fpid)));
        return bound;
    }

    /** A new account bound to platformId, as an earlier bind would leave it (the KG stand-in's roles). */
    static synchronized Account createBound(String platformId, String platformName) {
        Account account = create();
        account.social.put(platformId, platformName);
        platforms.putIfAbsent(platformId, account.fpid);
        return account;
    }

    private static Account create() {
        Account account = new Account(String.valueOf(nextFpid.incrementAndGet()));
        accounts.put(account.fpid, account);
        return account;
    }

    private static void setEmail(Account account, String email, String password) {
        account.email = email;
        account.password = password;
        emails.put(email, account.fpid);
    }

    private static Account byEmail(String email) {
        return email == null ? null : accounts.get(emails.getOrDefault(email, ""));
    }

    private static Account byToken(Map<String, String> f) {
        String token = f.get("auth_token");
        return token == null ? null : accounts.get(tokens.getOrDefault(token, ""));
    }

    /** A new auth token for the account; created_ts is "0" unless the account was just made. */
    private static JSONObject session(Account account, boolean isNew) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.fpid);
        return ok(new JSONObject().put("fpid", account.fpid).put("auth_token", token)
                .put("created_ts", isNew ? String.valueOf(account.createdTs) : "0").put("is_new", isNew));
    }

    /** Forgets the auth tokens of an account, as a server does when they expire. */
    public static void expireTokens(String fpid) {
        tokens.values().removeIf(fpid::equals);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 1).put("data", data);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("status", 0).put("error", code);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
