/*
 * Each public method names one analytics event and passes its fields as alternating key and value
 * arguments to track, which builds the JSON payload and hands it to the BI module. The shared
 * instance holds no state of its own; the only value read at send time is the config's
 * bi_track_key. A failure inside the BI module is logged and swallowed, so a tracking call cannot
 * break the purchase or window flow that made it.
 */
package com.lorlabex.giftstore.utils;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.bi.ObterexBi;

import org.json.JSONObject;

/**
 * The store's analytics events, each with the user's bi_track_key, sent through the SDK's BI module.
 */
public final class BiUtil {
    /**
     * Created eagerly; get() always returns this one object.
     */
    private static final BiUtil INSTANCE = new BiUtil();

    public static BiUtil get() {
        return INSTANCE;
    }

    /**
     * Arguments are read in steps of two, so an odd trailing key without a value is dropped: ("a",
     * 1, "b") adds only a=1.
     */
    private void track(String event, Object... keyValues) {
        // Sends an empty bi_track_key while the store has no config yet, instead of failing.
        JSONObject json = JsonUtil.put("bi_track_key", KGGiftStore.get().getConfig() == null ? "" : KGGiftStore.get().getConfig().getBiTrackKey());
        for (int i = 0; i + 1 < keyValues.length; i += 2) JsonUtil.put(json, String.valueOf(keyValues[i]), keyValues[i + 1]);
        try {
            // Throwable is caught, not just Exception, so errors raised by the BI module are
            // logged with the event name and go no further.
            ObterexBi.getInstance().traceEvent(event, json);
        } catch (Throwable e) {
            KGLog.w("[sdk-log-gift-store-bi]", "[BiUtil|track] ", event, e);
        }
    }

    public void requestData(String actionType, boolean ok) {
        track("request_data", "action_type", actionType, "result", ok);
    }

    public void requestInitResult(String type) {
        track("request_init_result", "type", type);
    }

    public void openStoreWindow() {
        track("open_store_window");
    }

    /**
     * Same event name as the tab overload below; a chain reports its group_id, a tab its
     * window_id.
     */
    public void openPopupWindow(GiftPkgChainInfo chain) {
        track("open_popup_window", "group_id", chain.groupId);
    }

    public void openPopupWindow(TabInfo tab) {
        track("open_popup_window", "window_id", tab.windowId);
    }

    public void openTriggerWindow(TriggerInfo trigger) {
        track("open_trigger_window", "trigger_id", trigger.trigger_id);
    }

    public void closeTriggerWindow(TriggerInfo trigger) {
        track("close_trigger_window", "trigger_id", trigger.trigger_id);
    }

    public void checkGiftPkgStatus(PayParams params, String status) {
        // BuyProcessUtil sends "expired" here when a package is tapped after its end time.
        track("check_gift_pkg_status", "package_id", params.giftPkgInfo().packageId, "status", status);
    }

    public void beforeSeenGiftPkgChainNoOptional(TabInfo tab, int maxPosition, String actionFrom) {
        track("before_seen_gift_pkg_chain", "window_id", tab.windowId, "max_position", maxPosition, "action_from", actionFrom);
    }

    public void switchTabWindow(TabInfo tab, boolean byClick) {
        track("switch_tab_window", "window_id", tab.windowId, "by_click", byClick);
    }

    public void currentShowGiftPkgChain(TabInfo tab, int start, int end, String actionFrom) {
        track("current_show_gift_pkg_chain", "window_id", tab.windowId, "start", start, "end", end, "action_from", actionFrom);
    }

    public void gotoToPay(TabInfo tab, String actionFrom) {
        // activity_id is only filled for activity tabs; any other tab sends an empty string.
        track("goto_to_pay", "window_id", tab.windowId, "activity_id", tab instanceof ActivityTabInfo ? ((ActivityTabInfo) tab).activityId : "", "action_from", actionFrom);
    }

    public void startPay(PayParams params) {
        track("start_pay", "package_id", params.giftPkgInfo().packageId, "window_id", params.windowId(), "action_from", params.actionFrom());
    }
}
