/*
 * Stand-in for the gift store server that com.lorlabex.giftstore.KGApi calls under the store's
 * baseUrl. It keeps a catalogue per user (user_info's "uid", else bi_track_key): tabs of package
 * chains and activities, a trigger offer, the entrance icon and tips. Buying (paid, as the game's
 * payment server would report it), claiming a free package or task, and visiting chains change
 * what it answers. All calls are form POSTs answered {"code":0,"message":"ok","data":...}:
 *   /gift_store/resource_version  [{package_id, version, path}]  (the package is served below)
 *   /gift_store/res/<id>_<version>.zip  the resource package: the pictures the catalogue names
 *   /gift_store/init        is_init, action_type -> {server_time, icon_info, tips, windows[] ...}
 *   /gift_store/trigger_init type, trigger_id -> {triggers[], trigger_entrance_icon_infos[]};
 *                           a trigger_id marks that offer to pop up
 *   /gift_store/is_refresh  -> {is_refresh}: whether the user's catalogue changed since the last init
 *   /gift_store/visited     group_ids -> {}: those chains lose their red dot
 *   /gift_store/receive_free package_id, group_id, activity_id, activity_task_id -> {} or code 1
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GiftStoreHandler implements HttpHandler {
    public static final String RESOURCE_PACKAGE = "base";
    public static final String RESOURCE_VERSION = "2";
    /** The pictures of the resource package and their colours. */
    private static final Map<String, Color> PICTURES = Map.of(
            "store_icon.png", new Color(255, 193, 7), "window_bg.png", new Color(40, 48, 72),
            "banner_hot.png", new Color(230, 81, 0), "gem.png", new Color(0, 188, 212),
            "coin.png", new Color(255, 215, 0), "speedup.png", new Color(124, 179, 66));
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private static final class User {
        final JSONObject catalogue;
        boolean changed;

        User(JSONObject catalogue) {
            this.catalogue = catalogue;
        }
    }

    /** Records a paid purchase of the product for the user, as the game's payment server reports it. */
    public static synchronized boolean paid(String uid, String iapId) throws JSONException {
        User user = user(uid);
        JSONObject pkg = findPackage(user.catalogue, "product_id", iapId);
        if (pkg == null || pkg.getInt("times") == 0) return false;
        spend(pkg);
        user.changed = true;
        return true;
    }

    /** Makes the window with this key the recommended one, the one the popup shows, as the store's operator would. */
    public static synchronized void recommend(String uid, String windowKey) throws JSONException {
        User user = user(uid);
        JSONArray windows = user.catalogue.getJSONArray("windows");
        for (int i = 0; i < windows.length(); i++) {
            windows.getJSONObject(i).put("is_recommend", windowKey.equals(windows.getJSONObject(i).getString("window_key")) ? 1 : 0);
        }
        user.changed = true;
    }

    private static synchronized User user(String key) throws JSONException {
        User user = USERS.get(key);
        if (user == null) USERS.put(key, user = new User(catalogue()));
        return user;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/gift_store/res/")) {
            StubServer.reply(exchange, 200, "application/zip", resourcePackage());
            return;
        }
        Map<String, String> f = StubServer.fields(StubServer.body(exchange));
        JSONObject userInfo = new JSONObject(f.getOrDefault("user_info", "{}").isEmpty() ? "{}" : f.get("user_info"));
        String key = userInfo.optString("uid", f.getOrDefault("bi_track_key", ""));
        Object data;
        synchronized (GiftStoreHandler.class) {
            User user = user(key);
            switch (path) {
                case "/gift_store/resource_version":
                    data = new JSONArray().put(new JSONObject().put("package_id", RESOURCE_PACKAGE).put("version", RESOURCE_VERSION)
                            .put("path", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/gift_store/res/" + RESOURCE_PACKAGE + "_" + RESOURCE_VERSION + ".zip"));
                    break;
                case "/gift_store/init":
                    user.changed = false;
                    data = init(user.catalogue);
                    break;
                case "/gift_store/trigger_init":
                    data = triggers(user.catalogue, f.getOrDefault("trigger_id", ""));
                    break;
                case "/gift_store/is_refresh":
                    data = new JSONObject().put("is_refresh", user.changed);
                    break;
                case "/gift_store/visited":
                    JSONArray visited = user.catalogue.getJSONArray("visited");
                    for (String id : f.getOrDefault("group_ids", "").split(",")) if (!id.isEmpty()) visited.put(id);
                    data = new JSONObject();
                    break;
                case "/gift_store/receive_free":
                    String refused = claim(user.catalogue, f);
                    if (refused != null) {
                        StubServer.reply(exchange, 200, new JSONObject().put("code", 1).put("message", refused).toString());
                        return;
                    }
                    user.changed = true;
                    data = new JSONObject();
                    break;
                default:
                    StubServer.reply(exchange, 404, new JSONObject().put("code", 404).put("message", "no such endpoint").toString());
                    return;
            }
        }
        StubServer.reply(exchange, 200, new JSONObject().put("code", 0).put("message", "ok").put("data", data).toString());
    }

    /** A package one more purchase uses up: its count falls, and at 0 it is bought out. */
    private static void spend(JSONObject pkg) throws JSONException {
        int times = pkg.getInt("times");
        if (times > 0) pkg.put("times", times - 1);
        pkg.put("buy_status", true);
    }

    private static String claim(JSONObject catalogue, Map<String, String> f) throws JSONException {
        String taskId = f.getOrDefault("activity_task_id", "");
        if (!taskId.isEmpty()) {
            JSONObject task = find(catalogue.getJSONArray("windows"), "activity_tasks", "activity_task_id", taskId);
            if (task == null || task.getInt("rec_status") != 1) return "task not claimable";
            task.put("rec_status", 2);
            return null;
        }
        JSONObject pkg = findPackage(catalogue, "package_id", f.getOrDefault("package_id", ""));
        if (pkg == null || !pkg.optBoolean("is_free") || pkg.getInt("times") == 0) return "package not free";
        spend(pkg);
        return null;
    }

    private static JSONObject init(JSONObject catalogue) throws JSONException {
        JSONObject data = new JSONObject(catalogue.toString());
        data.put("server_time", System.currentTimeMillis());
        JSONArray visited = catalogue.getJSONArray("visited");
        JSONArray windows = data.getJSONArray("windows");
        for (int w = 0; w < windows.length(); w++) {
            JSONObject window = windows.getJSONObject(w);
            boolean dot = false;
            JSONArray chains = window.optJSONArray("chains");
            for (int c = 0; chains != null && c < chains.length(); c++) {
                JSONObject chain = chains.getJSONObject(c);
                dot |= !contains(visited, chain.getString("group_id"));
                // The package on show is the first one that can still be bought.
                JSONArray packages = chain.getJSONArray("packages");
                int index = packages.length() - 1;
                for (int p = packages.length() - 1; p >= 0; p--) if (packages.getJSONObject(p).getInt("times") != 0) index = p;
                chain.put("def_index", index);
            }
            JSONArray tasks = window.optJSONArray("activity_tasks");
            for (int t = 0; tasks != null && t < tasks.length(); t++) dot |= tasks.getJSONObject(t).getInt("rec_status") == 1;
            window.put("dot", dot);
        }
        data.remove("visited");
        data.remove("triggers");
        return data;
    }

    private static JSONObject triggers(JSONObject catalogue, String popId) throws JSONException {
        JSONArray triggers = catalogue.getJSONArray("triggers");
        JSONArray enters = new JSONArray();
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = triggers.getJSONObject(i);
            if (trigger.getString("trigger_id").equals(popId)) trigger.put("is_pop", true);
            enters.put(new JSONObject().put("icon", "store_icon.png").put("event_id", trigger.getString("event_id"))
                    .put("end_time", trigger.getLong("end_time")).put("status", true));
        }
        return new JSONObject().put("triggers", new JSONArray(triggers.toString())).put("trigger_entrance_icon_infos", enters);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (value.equals(array.getString(i))) return true;
        return false;
    }

    private static JSONObject findPackage(JSONObject catalogue, String key, String value) throws JSONException {
        JSONObject pkg = find(catalogue.getJSONArray("windows"), "packages", key, value);
        return pkg != null ? pkg : find(catalogue.getJSONArray("triggers"), "packages", key, value);
    }

    /** The first object with key == value in any array named arrayName, at any depth. */
    private static JSONObject find(Object node, String arrayName, String key, String value) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = find(array.get(i), arrayName, key, value);
                if (found != null) return found;
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONArray named = object.optJSONArray(arrayName);
            for (int i = 0; named != null && i < named.length(); i++) {
                if (value.equals(named.getJSONObject(i).optString(key))) return named.getJSONObject(i);
            }
            for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
                Object child = object.get(it.next());
                JSONObject found = child instanceof JSONObject || child instanceof JSONArray ? find(child, arrayName, key, value) : null;
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An item; gems are items the game shows its own tips for (tips 1). */
    private static JSONObject item(String id, String name, String image, String nums, int quality) throws JSONException {
        return new JSONObject().put("item_id", id).put("name", name).put("image", image).put("nums", nums)
                .put("quality", quality).put("desc", name + " for your city").put("tips", "gem".equals(id) ? 1 : 0);
    }

    private static JSONObject pkg(String id, String productId, int times, String gold, int discount, boolean free, JSONObject... items) throws JSONException {
        return new JSONObject().put("package_id", id).put("product_id", productId).put("iap_type", free ? "" : "gift_pkg")
                .put("times", times).put("gold", gold).put("discount", discount).put("is_free", free)
                .put("buy_status", false).put("items", new JSONArray(items));
    }

    private static JSONObject chain(String groupId, String name, int recommend, long endTime, JSONObject... packages) throws JSONException {
        return new JSONObject().put("group_id", groupId).put("name", name).put("desc", "<b>" + name + "</b>").put("is_recommend", recommend)
                .put("end_time", endTime).put("label", recommend == 1 ? "HOT" : "")
                .put("img_source", new JSONObject().put("big_banner", "banner_hot.png")).put("packages", new JSONArray(packages));
    }

    /** An activity tab (window_type 2) of the given activity type, with its chains. */
    private static JSONObject activity(int windowId, String key, String name, String type, long endTime, JSONObject... chains) throws JSONException {
        return new JSONObject().put("window_id", windowId).put("window_key", key).put("window_type", 2).put("name", name)
                .put("activity_id", "a_" + key).put("activity_type", type).put("activity_title", name).put("activity_slogan", "Only this week")
                .put("activity_detail", "Every package counts").put("activity_rule", new JSONArray().put("Buy the packages in turn").put("1"))
                .put("end_time", endTime).put("chains", new JSONArray(chains));
    }

    /** A new user's catalogue. */
    private static JSONObject catalogue() throws JSONException {
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        JSONObject hot = new JSONObject().put("window_id", 101).put("window_key", "hot").put("window_type", 1).put("name", "Hot deals").put("is_recommend", 1)
                .put("chains", new JSONArray()
                        .put(chain("g_hot", "Kingdom pack", 1, now + 3 * day,
                                pkg("p_hot_1", "com.example.pack.hot1", 1, "500", 50, false, item("gem", "Gems", "gem.png", "x300", 4), item("speedup", "Speed-up 1h", "speedup.png", "x5", 2),
                                        item("chest", "Mystery chest", "gem.png", "x1", 4).put("rate", new JSONArray()
                                                .put(new JSONObject().put("item_id", "gem").put("name", "Gems").put("chance", 70).put("min_value", 10).put("max_value", 50).put("quality", 3))
                                                .put(new JSONObject().put("item_id", "coin").put("name", "Coins").put("chance", 30).put("min_value", 1000).put("max_value", 5000).put("quality", 1)))),
                                pkg("p_hot_2", "com.example.pack.hot2", 1, "1200", 60, false, item("gem", "Gems", "gem.png", "x800", 5))))
                        .put(chain("g_coin", "Coin bag", 0, 0, pkg("p_coin", "com.example.pack.coin", 3, "100", 0, false, item("coin", "Coins", "coin.png", "x10000", 1))))
                        .put(chain("g_free", "Daily gift", 0, now + day, pkg("p_free", "", 1, "0", 0, true, item("speedup", "Speed-up 5m", "speedup.png", "x2", 1)))));
        JSONObject weekly = new JSONObject().put("window_id", 102).put("window_key", "weekly").put("window_type", 1).put("name", "Weekly")
                .put("chains", new JSONArray().put(chain("g_week", "Weekly pack", 0, now + 7 * day,
                        pkg("p_week", "com.example.pack.week", 1, "2000", 40, false, item("gem", "Gems", "gem.png", "x1500", 5), item("coin", "Coins", "coin.png", "x50000", 2)))));
        JSONObject spend = new JSONObject().put("window_id", 201).put("window_key", "spend").put("window_type", 2).put("name", "Spend rewards")
                .put("activity_id", "a_spend").put("activity_type", "accumulated_spend_n").put("activity_title", "Spend and collect").put("end_time", now + 5 * day)
                .put("chains", new JSONArray())
                .put("free_group_data", new JSONObject().put("group_id", "g_spend_free").put("name", "Free box").put("desc", "A free box for spenders")
                        .put("packages", new JSONArray().put(pkg("p_spend_free", "", 1, "0", 0, true, item("coin", "Coins", "coin.png", "x2000", 1)))))
                .put("activity_tasks", new JSONArray()
                        .put(new JSONObject().put("group_id", "g_task1").put("activity_task_id", "t_100").put("rec_status", 1).put("target", "100").put("progress", "100")
                                .put("package", pkg("p_task1", "", 1, "0", 0, true, item("gem", "Gems", "gem.png", "x50", 3))))
                        .put(new JSONObject().put("group_id", "g_task2").put("activity_task_id", "t_500").put("rec_status", 0).put("target", "500").put("progress", "100")
                                .put("package", pkg("p_task2", "", 1, "0", 0, true, item("gem", "Gems", "gem.png", "x300", 4)))));
        JSONObject trigger = new JSONObject().put("trigger_id", "tr_level").put("event_id", "level_up").put("event_type", "level").put("event_value", "10")
                .put("is_pop", false).put("end_time", now + day)
                .put("chains", new JSONArray().put(chain("g_trigger", "Level-up offer", 0, now + day,
                        pkg("p_trigger", "com.example.pack.levelup", 1, "300", 70, false, item("speedup", "Speed-up 8h", "speedup.png", "x3", 4)))));
        return new JSONObject()
                .put("page_title", "Gift store").put("popup", 1).put("def_icon", "store_icon.png").put("window_bg", "window_bg.png")
                .put("base_img_source", new JSONObject())
                .put("icon_info", new JSONObject().put("icon", "store_icon.png").put("end_time", now + 3 * day).put("status", true).put("window_id", 101))
                .put("additional_entrance_icon_infos", new JSONArray().put(new JSONObject().put("icon", "store_icon.png").put("window_id", 102).put("status", true)))
                .put("tips", new JSONObject().put("id", "tips_hot").put("tips", "Kingdom pack: 50% off!").put("max_count", 2).put("times", 5).put("interval", 60).put("end_time", now + 3 * day))
                .put("windows", new JSONArray().put(hot).put(weekly).put(spend)
                        .put(activity(202, "single", "Builder sale", "single_group_sales", now + 4 * day, chain("g_single", "Builder pack", 0, now + 4 * day,
                                pkg("p_single_1", "com.example.pack.single1", 1, "800", 30, false, item("speedup", "Speed-up 3h", "speedup.png", "x4", 3)),
                                pkg("p_single_2", "com.example.pack.single2", 1, "1600", 40, false, item("gem", "Gems", "gem.png", "x900", 5)))))
                        .put(activity(203, "single_more", "Buy more", "single_buy_n_send_m", now + 4 * day, chain("g_more", "Stack pack", 0, now + 4 * day,
                                pkg("p_more_1", "com.example.pack.more1", 2, "600", 20, false, item("coin", "Coins", "coin.png", "x20000", 2)).put("need_times", "2"))))
                        .put(activity(204, "more", "Buy N get M", "buy_n_send_m", now + 4 * day,
                                chain("g_more_a", "Stone pack", 0, now + 4 * day, pkg("p_more_a", "com.example.pack.morea", 2, "300", 10, false, item("coin", "Coins", "coin.png", "x5000", 1)).put("need_times", "2")),
                                chain("g_more_b", "Iron pack", 0, now + 4 * day, pkg("p_more_b", "com.example.pack.moreb", 2, "700", 20, false, item("gem", "Gems", "gem.png", "x400", 4)).put("need_times", "2"))))
                        .put(activity(205, "optional", "Pick a pack", "optional_package", now + 4 * day,
                                chain("g_opt", "Chosen pack", 0, now + 4 * day, pkg("p_opt", "com.example.pack.optional", 1, "900", 30, false, item("gem", "Gems", "gem.png", "x600", 4))))
                                .put("free_group_data", new JSONObject().put("group_id", "g_opt_free").put("name", "Free box").put("desc", "A free box every day")
                                        .put("packages", new JSONArray().put(pkg("p_opt_free", "", 1, "0", 0, true, item("coin", "Coins", "coin.png", "x1000", 1))))))
                        .put(activity(206, "first", "First top-up", "first_charge", now + 30 * day,
                                chain("g_first", "First top-up pack", 0, now + 30 * day, pkg("p_first", "com.example.pack.first", 1, "100", 80, false, item("gem", "Gems", "gem.png", "x200", 3)))))
                        .put(activity(207, "daily", "Daily deal", "daily_package", now + day,
                                chain("g_daily", "Daily pack", 0, now + day, pkg("p_daily", "com.example.pack.daily", 1, "200", 50, false, item("coin", "Coins", "coin.png", "x8000", 1)))))
                        .put(new JSONObject().put("window_id", 301).put("window_key", "gold").put("window_type", 3).put("name", "Gold")
                                .put("chains", new JSONArray().put(chain("g_gold", "Gold chest", 0, 0, pkg("p_gold", "com.example.gold.chest", 5, "5000", 0, false))))))
                .put("triggers", new JSONArray().put(trigger))
                .put("visited", new JSONArray());
    }

    private static byte[] resourcePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Color> picture : PICTURES.entrySet()) {
                BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, picture.getValue().getRGB());
                zip.putNextEntry(new ZipEntry(picture.getKey()));
                ImageIO.write(image, "png", zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
