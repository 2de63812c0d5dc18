/*
 * Sends the CMS windows' analytics events through ObterexBi. Each public method fixes an event
 * name and its keys and passes them to send. send turns alternating key/value strings into a
 * detail JSONObject and prefixes the event with "cms_". savePicture and clickBrowserShare take the
 * event name from the caller instead of fixing it.
 */
package com.lorlabex.cms.utils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.bi.ObterexBi;

import org.json.JSONObject;

/**
 * BI events of the CMS windows, sent through the SDK's BI module. Each event is its method's name
 * with its values as detail.
 */
public final class BiUtil {
    /**
     * Created eagerly, so get returns the same instance from any thread without locking.
     */
    private static final BiUtil INSTANCE = new BiUtil();

    public static BiUtil get() {
        return INSTANCE;
    }

    private BiUtil() {
    }

    /** keyValues: key, value, key, value ... */
    private void send(String event, String... keyValues) {
        JSONObject detail = new JSONObject();
        // Arguments are read in pairs; an odd trailing key is dropped, e.g. ("a","1","b") gives
        // {"a":"1"}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) JsonUtil.put(detail, keyValues[i], keyValues[i + 1]);
        try {
            // The event name becomes e.g. "cms_web_load_failed" for webLoadFailed.
            ObterexBi.getInstance().traceEvent("cms_" + event, detail);
        } catch (Throwable e) {
            // Any error from the BI module, including a Throwable, is logged and not passed to the
            // caller, so analytics cannot break window code.
            KGLog.w("[sdk-log-cms]", "[BiUtil|send] ", event, e);
        }
    }

    public void webLoadFailed(String window) {
        send("web_load_failed", "window", window);
    }

    public void loadGameActivityFailed(String url, String from) {
        send("load_game_activity_failed", "url", url, "from", from);
    }

    public void openProbabilityError(String targetKey, String biTrackKey) {
        send("open_probability_error", "target_key", targetKey, "bi_track_key", biTrackKey);
    }

    public void savePicture(String event, String type, String result) {
        // The event name comes from the caller; only the "cms_" prefix is added.
        send(event, "type", type, "result", result);
    }

    public void clickAnniversaryImageCollection(String url) {
        send("click_anniversary_image_collection", "url", url);
    }

    public void clickWebErrorRefresh(String window) {
        send("click_web_error_refresh", "window", window);
    }

    public void clickPayForPersonalizedGift(String position, String bi) {
        send("click_pay_for_personalized_gift", "position", position, "bi", bi);
    }

    public void clickBrowserShare(String event, String title, String img, String url, String type, String shareId) {
        // As in savePicture, the caller chooses the event, while browserShareResult fixes its own.
        send(event, "title", title, "img", img, "url", url, "type", type, "share_id", shareId);
    }

    public void browserShareResult(String title, String img, String url, String type, String shareId, String channel) {
        send("browser_share_result", "title", title, "img", img, "url", url, "type", type, "share_id", shareId, "channel", channel);
    }

    public void openAnniversaryWindow() {
        // Events with no values are sent with an empty detail object.
        send("open_anniversary_window");
    }

    public void closeAnniversaryWindow() {
        send("close_anniversary_window");
    }

    public void openGameActivity(String from, String url) {
        send("open_game_activity", "from", from, "url", url);
    }

    public void closeGameActivity(String from, String url, String slogan) {
        send("close_game_activity", "from", from, "url", url, "slogan", slogan);
    }

    public void openLotteryView(String biTrackKey) {
        send("open_lottery_view", "bi_track_key", biTrackKey);
    }

    public void closeLotteryView(String biTrackKey) {
        send("close_lottery_view", "bi_track_key", biTrackKey);
    }

    public void openGoldActivity(String windowId, String trackKey) {
        send("open_gold_activity", "window_id", windowId, "track_key", trackKey);
    }

    public void closeGoldActivity(String windowId, String trackKey) {
        send("close_gold_activity", "window_id", windowId, "track_key", trackKey);
    }

    public void closeProbability(String targetKey, String biTrackKey) {
        send("close_probability", "target_key", targetKey, "bi_track_key", biTrackKey);
    }

    public void closePopupWindow(String popWinId) {
        send("close_popup_window", "pop_win_id", popWinId);
    }

    public void clickPopWindowButton(String button, String target) {
        send("click_pop_window_button", "button", button, "target", target);
    }

    public void openGiftWindow(String from) {
        send("open_gift_window", "from", from);
    }
}
