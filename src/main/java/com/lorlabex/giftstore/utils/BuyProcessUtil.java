/*
 * clickBuy is the only entry point: it refuses an expired package, then sends a free or task
 * package to claim and everything else to pay. claim works through the server and the given view
 * (loading shown, then a store re-init on success). pay works through shared preferences, a
 * full-screen mask and the game's callback. A paid purchase is finished elsewhere:
 * KGHelper.handlePaySucceedPush removes the stored entry and closes the mask.
 */
package com.lorlabex.giftstore.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.giftstore.KGApi;
import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.interfaces.IBuyProcessView;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;

import org.json.JSONObject;

/**
 * The purchase of a package from a store, popup or trigger view. An expired package is refused
 * with a toast. A free package or a task reward is claimed from the server. Anything else is paid
 * by the game: the purchase is kept under its product id (buy_gift_pkg_log) for the success
 * push, the mask covers the screen, and the game hears {"type":"pay", ...}.
 */
public class BuyProcessUtil {
    /** How long the mask waits for the game's answer. */
    public static final long MASK_SECONDS = 60;
    /**
     * Used only by claim; the paid path never touches it.
     */
    private final IBuyProcessView view;

    public BuyProcessUtil(IBuyProcessView view) {
        this.view = view;
    }

    public void clickBuy(final PayParams payParams, String expiredOrFinishedMsg) {
        Activity activity = KGTools.getActivity();
        KGConfig config = KGGiftStore.get().getConfig();
        long endTime = payParams.endTime();
        // An end time of zero or less means no end. The check uses the server's clock, and
        // equality already counts as expired: endTime 1000 with server time 1000 shows the toast.
        if (endTime > 0 && endTime <= config.syncServerTime()) {
            IToast.show(activity, expiredOrFinishedMsg, UIUtil.getDrawableId(activity, "sdk__toast_bg"));
            BiUtil.get().checkGiftPkgStatus(payParams, "expired");
            return;
        }
        GiftPkgInfo pkg = payParams.giftPkgInfo();
        // A non-empty activity task id makes even a priced package a claim, so task rewards never
        // reach the game's payment.
        if (pkg.isFree() || !TextUtils.isEmpty(payParams.activity_task_id())) {
            claim(payParams);
        } else {
            pay(payParams);
        }
    }

    private void claim(PayParams payParams) {
        // Hidden again in both callbacks, on success and on error.
        view.showLoading();
        new KGApi().receiveFree(payParams, new KGApi.LoadCallback<Object>() {
            @Override
            public void onSucceed(Object o) {
                view.hideLoading();
                // Reloads the store data so the claimed package shows its new state.
                KGGiftStore.get().requestInit(false, "event");
            }

            @Override
            public void onError(String message) {
                view.hideLoading();
                Activity activity = KGTools.getActivity();
                // The server's message is not shown; the user always gets the generic retry text.
                IToast.show(activity, UIUtil.getString(activity, R.string.kg_gift_store__conn_failed_please_try_again),
                        UIUtil.getDrawableId(activity, "sdk__toast_bg"));
            }
        });
    }

    private void pay(PayParams payParams) {
        Activity activity = KGTools.getActivity();
        KGConfig config = KGGiftStore.get().getConfig();
        GiftPkgInfo pkg = payParams.giftPkgInfo();

        // The log is one JSON object keyed by product id, read, changed and written back; buying
        // the same product again overwrites its earlier entry.
        JSONObject cache = JsonUtil.buildJSONObject(SPUtil.getStr(activity, KGGiftStore.KEY_BUY_GIFT_PKG_LOG));
        JsonUtil.put(cache, pkg.productId, payParams.toJsonObject());
        SPUtil.putStr(activity, KGGiftStore.KEY_BUY_GIFT_PKG_LOG, cache.toString());

        // Cannot be dismissed by the user; it closes itself after MASK_SECONDS unless the success
        // push closes it first.
        KGMaskView mask = new KGMaskView(activity);
        mask.setCancelable(false);
        mask.showAndAutoClose(MASK_SECONDS);
        BiUtil.get().startPay(payParams);

        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        // The log entry, mask and start_pay event are already in place at this point; without a
        // callback no pay request is sent.
        if (callback == null) return;
        JSONObject data = JsonUtil.put("type", "pay");
        JsonUtil.put(data, "iap_id", pkg.productId);
        JsonUtil.put(data, "iap_type", pkg.iapType);
        JsonUtil.put(data, "package_id", pkg.packageId);
        JsonUtil.put(data, "group_id", payParams.chainGroupId());
        JsonUtil.put(data, "window_id", payParams.windowId());
        JsonUtil.put(data, "activity_id", payParams.activityId());
        JsonUtil.put(data, "trigger_id", payParams.triggerId());
        // Trigger purchases report PayParams.TRIGGER instead of the params' own mall action.
        JsonUtil.put(data, "mall_action", payParams.isTrigger() ? PayParams.TRIGGER : payParams.getMallAction());
        JsonUtil.put(data, "action_from", payParams.actionFrom());
        JsonUtil.put(data, "bi_track_key", config.getBiTrackKey());
        JSONObject result = JsonUtil.put("code", 0);
        JsonUtil.put(result, "message", "ok");
        JsonUtil.put(result, "data", data);
        callback.onGiftStoreCallback(result);
    }
}
