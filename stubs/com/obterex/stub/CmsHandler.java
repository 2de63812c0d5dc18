/*
 * Stand-in for the CMS server (init, share upload, share-after task, pages), which can't be had here.
 * GET  /api/cms/initCms?gameid&uid&fpid&lang... : the CMS config of a known game for a user; the
 *      popups are queued on the user's first init only, the share red dot stays until the user shared.
 * POST /api/cms/share/upload (multipart: uid, game_id, share_type ..., file share_img): keeps the
 *      picture, answers errCode 0 and data.share_id/title/share_img/share_url.
 * GET  /api/cms/share/img/<id>: the kept picture.
 * POST /api/cms/activity/share/after (form: uid, game_id, share_id, gift_id, task_type ...): marks the
 *      share task of the user done when the share is the user's.
 * GET  /api/cms/page/...: a page whose links are the hooks the CMS windows catch.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CmsHandler implements HttpHandler {
    public static final String PATH = "/api/cms/";
    /** Shares by id: {uid, game_id, share_type} and the picture. */
    public static final Map<String, Map<String, String>> SHARES = new ConcurrentHashMap<>();
    public static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();
    /** Users ("gameid/uid") that had their first init, and those whose share task is done. */
    public static final Set<String> USERS = ConcurrentHashMap.newKeySet();
    public static final Set<String> SHARED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
        if (path.equals(PATH + "initCms")) {
            init(exchange, StubServer.fields(exchange.getRequestURI().getRawQuery()), base);
        } else if (path.equals(PATH + "share/upload") && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange, base);
        } else if (path.equals(PATH + "activity/share/after") && "POST".equals(exchange.getRequestMethod())) {
            shareAfter(exchange, StubServer.fields(StubServer.body(exchange)));
        } else if (path.startsWith(PATH + "share/img/") && PICTURES.containsKey(path.substring((PATH + "share/img/").length()))) {
            StubServer.reply(exchange, 200, "image/png", PICTURES.get(path.substring((PATH + "share/img/").length())));
        } else if (path.startsWith(PATH + "page/")) {
            StubServer.reply(exchange, 200, "text/html; charset=utf-8", page(path.substring((PATH + "page/").length())).getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.reply(exchange, 404, "{\"errCode\":404,\"errMsg\":\"no such endpoint\"}");
        }
    }

    private static void init(HttpExchange exchange, Map<String, String> q, String base) throws IOException {
        String gameId = q.get("gameid"), uid = q.get("uid");
        if (gameId == null || !StubServer.GAMES.containsKey(gameId) || uid == null || uid.isEmpty() || "null".equals(uid)) {
            StubServer.reply(exchange, 200, "{\"errCode\":1001,\"errMsg\":\"unknown game or user\"}");
            return;
        }
        String user = gameId + "/" + uid;
        boolean first = USERS.add(user);
        String page = base + "page/";
        StubServer.reply(exchange, 200, "{\"errCode\":0,\"data\":{"
                + "\"activityBaseUrl\":\"" + base + "activity\",\"anniversaryBaseUrl\":\"" + page + "anniversary\","
                + "\"reservoirBaseUrl\":\"" + page + "reservoir\",\"reservoirSecret\":\"" + Integer.toHexString(user.hashCode()) + "\","
                + "\"hasShareRedDot\":" + !SHARED.contains(user) + ",\"isExistGiftBag\":true,"
                + "\"supportPayChannel\":[\"alipay\",\"wechat\"],\"maskCancelSeconds\":30,"
                + "\"isPreloadCms\":true,\"isPreloadActivity\":true,\"isPreloadPrg\":false,\"trackKey\":\"cms-" + gameId + "\","
                + "\"activities\":[{\"window_id\":\"cms_activity\",\"title\":\"Events\",\"url\":\"" + page + "activity\"},"
                + "{\"window_id\":\"gold_activity\",\"title\":\"Gold\",\"url\":\"" + page + "gold\"}],"
                + "\"personal_gifts\":[{\"window_id\":\"cms_personalized_gift\",\"title\":\"For you\",\"url\":\"" + page + "gift\"}],"
                + "\"tabs\":[{\"title\":\"Gifts\",\"path\":\"/api/cms/page/gifts\"},{\"title\":\"Gold\",\"path\":\"/api/cms/page/gold\",\"red_dot\":true}],"
                + "\"popups\":" + (first ? "[\"/api/cms/page/popup/welcome\",\"/api/cms/page/popup/sale\"]" : "[]")
                + "}}");
    }

    private static void upload(HttpExchange exchange, String base) throws IOException {
        List<StubServer.Part> parts = StubServer.parts(exchange);
        if (parts == null) {
            StubServer.reply(exchange, 200, "{\"errCode\":2,\"errMsg\":\"not multipart\"}");
            return;
        }
        Map<String, String> fields = new ConcurrentHashMap<>();
        byte[] picture = null;
        for (StubServer.Part part : parts) {
            if (part.filename() == null) {
                fields.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
            } else if ("share_img".equals(part.name())) {
                picture = part.data();
            }
        }
        if (!StubServer.GAMES.containsKey(fields.getOrDefault("game_id", "")) || fields.getOrDefault("uid", "").isEmpty()) {
            StubServer.reply(exchange, 200, "{\"errCode\":1001,\"errMsg\":\"unknown game or user\"}");
        } else if (picture == null || picture.length < 8 || picture[1] != 'P' || picture[2] != 'N' || picture[3] != 'G') {
            StubServer.reply(exchange, 200, "{\"errCode\":3,\"errMsg\":\"share_img is not a PNG picture\"}");
        } else {
            String id = "s" + COUNTER.incrementAndGet();
            fields.put("share_id", id);
            SHARES.put(id, fields);
            PICTURES.put(id, picture);
            System.out.println("[cms server] kept share picture " + id + " (" + picture.length + " bytes) of " + fields.get("game_id") + "/" + fields.get("uid"));
            StubServer.reply(exchange, 200, "{\"errCode\":0,\"data\":{\"share_id\":\"" + id + "\",\"title\":\"Join me in game " + fields.get("game_id")
                    + "\",\"share_img\":\"" + base + "share/img/" + id + "\",\"share_url\":\"" + base + "page/share/" + id + "\"}}");
        }
    }

    private static void shareAfter(HttpExchange exchange, Map<String, String> f) throws IOException {
        Map<String, String> share = SHARES.get(f.getOrDefault("share_id", ""));
        if (share == null || !share.get("uid").equals(f.get("uid")) || !share.get("game_id").equals(f.get("game_id"))) {
            StubServer.reply(exchange, 200, "{\"errCode\":1,\"errMsg\":\"no such share of this user\"}");
            return;
        }
        SHARED.add(f.get("game_id") + "/" + f.get("uid"));
        System.out.println("[cms server] share task done: " + share.get("share_id") + " of " + f.get("game_id") + "/" + f.get("uid"));
        StubServer.reply(exchange, 200, "{\"errCode\":0,\"data\":{\"share_id\":\"" + share.get("share_id") + "\",\"gift_id\":\"" + f.get("gift_id") + "\",\"done\":true}}");
    }

    private static String page(String name) {
        return "<!DOCTYPE html><html><body><h3>" + name + "</h3>"
                + "<a href=\"/payForGift?window_id=cms_activity&cms_product_id=1&iap_id=gift_1&product_id=p1&groupname=g&position=1&bi=%7B%7D\">Buy</a> "
                + "<a href=\"/shareActivity?type=1&user_id=1&giftId=1&uploadPath=/api/cms/share/upload&callbackPath=/share/after\">Share</a> "
                + "<a href=\"/savePicture?type=1\">Save</a> <a href=\"/toGiftList?popup_button=1\">Gifts</a>"
                + "</body></html>";
    }
}
