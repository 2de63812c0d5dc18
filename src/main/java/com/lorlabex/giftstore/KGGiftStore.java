/*
 * Runs a gift store SDK through one lazily created instance that holds the parsed config and the
 * host callback. initWithConfig parses the JSON config, replays queued messages and then starts
 * the loads for resource versions, store data and trigger popups. Host messages arrive through
 * sendMessageToSdk: they are queued until init succeeds, gold updates are then applied on the
 * calling thread, and all other messages are posted to the UI handler and dispatched by their
 * method name in runOnUIThread. requestInit and requestInitTrigger refresh data through KGApi,
 * update any open window and run a pending pay-success handler once. Entrance icon data goes back
 * to the host through the callback as JSON with code, message and data fields.
 */
package com.lorlabex.giftstore;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.data.InitIconInfo;
import com.lorlabex.giftstore.data.ResourceVersion;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.giftstore.impl.KGConfigImpl;
import com.lorlabex.giftstore.impl.views.PopTriggerActivityView;
import com.lorlabex.giftstore.impl.views.PropDetailsView;
import com.lorlabex.giftstore.impl.views.PropPkgDetailsView;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.KGHelper;
import com.lorlabex.giftstore.utils.WorkNodeFactory;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.giftstore.views.KGTriggerView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its constructor is private, so get() is the only way to obtain the shared instance.
 */
public final class KGGiftStore {
    public static final  String _TAG                   = "[sdk-log-gift-store]";
    public static final  String KEY_RESOURCE_VERSION   = "kg_gift_resource_version_v1";
    public static final  String KEY_RESOURCE_PACKAGE_ID= "kg_gift_resource_package_id";
    public static final  String KEY_BUY_GIFT_PKG_LOG   = "buy_gift_pkg_log";
    public static final  String ZIP_DIR_TMP            = "kg_sdk_gift_tmp";
    /**
     * Created on the first get() call and returned unchanged after that; nothing shown here resets
     * it.
     */
    private static KGGiftStore INSTANCE;
    /**
     * Set true when requestInit starts and false when its success or error callback runs.
     */
    public boolean isLoading;
    /**
     * Written by calculateScale and read by realSize and realSizeF; as a static float it is 0
     * until calculateScale first runs, so sizes computed before then come out as 0.
     */
    public static float SCALE;
    private KGConfig mConfig;
    private OnGiftStoreCallback mCallback;
    /**
     * Gates sendMessageToSdk: it is reset to false at the start of every initWithConfig and set
     * true only after the config has been parsed without an exception.
     */
    private boolean initialized;
    /**
     * Follow-up work for a pay-success push; it is nulled right after running, so it runs at most
     * once, from whichever requestInit or requestInitTrigger callback finishes first.
     */
    private Runnable delayedHandlePayResult;
    /**
     * Messages that arrived before initialization, replayed in arrival order once a later init
     * succeeds.
     */
    private List<JSONObject> delayedHandleMessages;

    /**
     * Not synchronized; the instance is created on the first call and the same object is returned
     * on every later call.
     */
    public static KGGiftStore get() {
        return INSTANCE == null ? INSTANCE = new KGGiftStore() : INSTANCE;
    }

    private KGGiftStore() {
        KGLog.i("[sdk-log]", "[KGGiftStore]==> build_name: ", BuildConfig.VERSION_NAME);
    }

    /**
     * Can be called again to reinitialize. Each call clears the stored purchase log and builds a
     * fresh KGConfigImpl. "baseUrl" is required and "supportPayChannel" is optional. A parse
     * failure only logs, leaves initialized false and starts no network requests.
     */
    public void initWithConfig(String config, OnGiftStoreCallback callback) {
        KGLog.i(_TAG, "[KGGiftStore|initWithConfig]==> config: ", config);

        // Must run before mConfig is replaced, because it removes the old config's resetIconTask
        // and tipsTask from the UI handler.
        cancelDelayedTaskIfNeed();

        SPUtil.remove(KGTools.getActivity(), KEY_BUY_GIFT_PKG_LOG);
        delayedHandlePayResult = null;

        // The IAP list is set by separate setAppStoreIapList or setDefaultIapList messages, so it
        // is copied into the new config; without this step a re-init would drop it. An empty map
        // is not carried over.
        ArrayMap<String, String> iapConfig = mConfig == null ? null : ((KGConfigImpl) mConfig).iapConfig;
        mConfig = new KGConfigImpl();
        if (iapConfig != null && !iapConfig.isEmpty()) ((KGConfigImpl) mConfig).iapConfig = iapConfig;

        mCallback = callback;
        // If parsing below throws, this stays false and every later message keeps queuing until a
        // successful init.
        initialized = false;
        try {
            JSONObject json = new JSONObject(config);
            // getString throws when the key is missing, which jumps to the catch. Only one
            // trailing slash is removed: " x/ " becomes "x", and "x//" becomes "x/".
            String baseUrl = json.getString("baseUrl").trim();
            if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            mConfig.baseUrl = baseUrl;

            // supportPayChannel ends up null, not an empty list, when the array is absent or
            // empty.
            JSONArray payChannels = json.optJSONArray("supportPayChannel");
            List<String> channels = null;
            if (payChannels != null && payChannels.length() > 0) {
                channels = new ArrayList<>(payChannels.length());
                for (int i = 0; i < payChannels.length(); i++) channels.add(payChannels.getString(i));
            }
            mConfig.supportPayChannel = channels;
            mConfig.initConfigDiff(json);
            // Set before the replay below so sendMessageToSdk processes the queued messages
            // instead of queuing them again.
            initialized = true;

            if (delayedHandleMessages != null) {
                for (JSONObject message : delayedHandleMessages)
                    sendMessageToSdk(message);
                delayedHandleMessages = null;
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGGiftStore|initWithConfig]==> KGGiftStore init failed", e);
        }

        // requestInit with isInit true takes the initial work flow, which also includes the popup
        // data and tips callbacks.
        if (initialized) {
            queryResourceVersion();
            requestInit(true, "init");
            // An empty trigger id with isShow false loads trigger data without opening a popup.
            requestInitTrigger("", false);
        }
    }

    /**
     * Does nothing on the first init because mConfig is still null.
     */
    private void cancelDelayedTaskIfNeed() {
        if (mConfig == null) return;
        ThreadUtil.UIHandler().removeCallbacks(mConfig.resetIconTask);
        ThreadUtil.UIHandler().removeCallbacks(mConfig.tipsTask);
        KGLog.i(_TAG, "[KGGiftStore|cancelDelayTaskIfNeed]==> Cancel the previous delayed task");
    }

    /**
     * Routing uses the "method" field. setGoldCount is applied at once on the calling thread, and
     * every other method is posted to the UI handler. A setGoldCount message without "parameters"
     * is logged and dropped.
     */
    public void sendMessageToSdk(JSONObject jsonObject) {
        if (!initialized) {
            if (delayedHandleMessages == null) {
                delayedHandleMessages = new ArrayList<>();
            }
            delayedHandleMessages.add(jsonObject);
            return;
        }

        // optString returns "" when the field is absent, so such a message is still posted but
        // matches no branch in runOnUIThread.
        String method = jsonObject.optString("method");
        try {
            if ("setGoldCount".equals(method)) {
                JSONObject param = jsonObject.getJSONObject("parameters");
                mConfig.setGold(param.optString("goldCount"));
            } else {
                ThreadUtil.UIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUIThread(method, jsonObject);
                    }
                });
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGGiftStore|sendMessageToSdk]==> message parse failed: " + StrUtil.toString(jsonObject), e);
        }
    }

    /**
     * Dispatches one message by method name. A missing required key throws and is caught below,
     * but state changed before the throw stays changed: for example, a "mall" message without
     * bi_track_key has already parsed its userInfo.
     */
    private void runOnUIThread(String method, JSONObject jsonObject) {
        try {

            if ("setAppStoreIapList".equals(method) || "setDefaultIapList".equals(method)) {
                mConfig.setIapConfig(jsonObject);
            } else if ("ready".equals(method)) {
                mConfig.setGameFrontEndReady();
            } else if ("mall".equals(method) || "showGiftStoreWindow".equals(method)) {
                // The labeled block lets each guard skip opening the store when a store or pop
                // window is already open, without nesting the rest in if statements.
                context:
                {
                    if (KGWindowManager.getNativeWindow(KGGiftStoreView.class) != null) break context;
                    if (KGWindowManager.getNativeWindow(KGPopView.class) != null) break context;

                    // Recomputed on every open so SCALE matches the current content view before
                    // the window is created.
                    calculateScale();

                    JSONObject parameters = jsonObject.getJSONObject("parameters");
                    JSONObject userInfo = parameters.getJSONObject("userInfo");
                    mConfig.parseUserInfo(userInfo);

                    mConfig.setBiTrackKey(parameters.getString("bi_track_key"));
                    mConfig.safeWidthRate = NumberUtil.toFloat(parameters.optString("safe_width_rate"));
                    // Cleared here, unlike showGiftStoreWindowExt, which sets it from go_to_type.
                    mConfig.setGotoType("");
                    KGTools.showKGView(KGGiftStoreView.create(mConfig.safeWidthRate));
                }

            } else if ("showPopupWindow".equals(method)) {
                context:
                {
                    // The popup gives way to any open native window, not only the store and pop
                    // views.
                    if (KGWindowManager.getNativeWindowCount() > 0) break context;
                    if (KGWindowManager.getNativeWindow(KGPopView.class) != null) break context;
                    if (KGWindowManager.getNativeWindow(KGGiftStoreView.class) != null) break context;

                    calculateScale();

                    JSONObject parameters = jsonObject.getJSONObject("parameters");

                    mConfig.setBiTrackKey(parameters.getString("bi_track_key"));
                    mConfig.safeWidthRate = NumberUtil.toFloat(parameters.optString("safe_width_rate"));

                    // Trigger popups come before the pop mall; with_giftstore decides whether
                    // showPopMall falls back to the full store.
                    List<TriggerInfo> triggerInfos = mConfig.findPopTriggerInfoList();
                    if (triggerInfos.size() > 0) {
                        KGTools.showKGView(new PopTriggerActivityView(triggerInfos, true));
                    } else {
                        showPopMall(parameters.optBoolean("with_giftstore", false));
                    }
                }

            } else if ("notInstalledWechat".equals(method)) {
                KGWindowManager.closeWindow(KGMaskView.class);
                CharSequence message = UIUtil.getText(KGTools.getActivity(), R.string.kg_gift_store__toast_not_installed_wechat);
                // The toast background is looked up by drawable name at runtime.
                int resId = UIUtil.getDrawableId(KGTools.getActivity(), "sdk__toast_bg");
                IToast.show(KGTools.getActivity(), message, resId);
            } else if ("payFailed".equals(method)) {
                // Pay failure and cancellation only dismiss the mask overlay.
                KGWindowManager.closeWindow(KGMaskView.class);
            } else if ("cancelPay".equals(method)) {
                KGWindowManager.closeWindow(KGMaskView.class);
            } else if ("closeGiftStore".equals(method)) {
                KGWindowManager.closeWindow(KGGiftStoreView.class);
            } else if ("pushMessage".equals(method)) {
                JSONObject parameters = jsonObject.getJSONObject("parameters");
                String cmd = parameters.getString("cmd");
                // Pay success: user info is refreshed, and the follow-up handler is stored and run
                // only after the reload started in this branch calls back.
                if ("cms_iap_center_success".equals(cmd)) {
                    JSONObject payload = parameters.getJSONObject("payload");
                    String iapType = payload.getString("iap_type");
                    String iapId = payload.getString("iap_id");
                    boolean firstPay = payload.optBoolean("first_pay", false);

                    JSONObject userInfo = payload.optJSONObject("userInfo");
                    if (userInfo != null) {
                        mConfig.parseUserInfo(userInfo);
                    }

                    delayedHandlePayResult = new Runnable() {
                        @Override
                        public void run() {
                            new KGHelper().handlePaySucceedPush(iapType, iapId);
                        }
                    };

                    // "trigger" marks a purchase made from a trigger popup. The trigger view is
                    // closed and triggers reload, while store data reloads only on a first
                    // payment; if both reload, whichever finishes first runs the stored handler.
                    String action = payload.optString("mall_action", "");
                    if ("trigger".equals(action)) {
                        KGWindowManager.closeWindow(KGTriggerView.class.getName());
                        requestInitTrigger("", false);
                        if (firstPay) {
                            requestInit(false, "pay");
                        }
                    } else {
                        KGGiftStoreView kgView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                        KGMaskView maskView = KGWindowManager.getNativeWindow(KGMaskView.class);

                        // An existing mask gets its close time pushed to Integer.MAX_VALUE; the
                        // store shows loading only when there is no mask.
                        if (maskView != null) {
                            maskView.resetCloseTime(Integer.MAX_VALUE);
                        } else if (kgView != null) {
                            kgView.showLoading();
                        }
                        requestInit(false, "pay");
                    }

                } else if ("cms_iap_center_notice".equals(cmd)) {
                    // A notice refreshes user info, shows loading on any open store or pop view
                    // and reloads with action "event".
                    JSONObject payload = parameters.getJSONObject("payload");
                    JSONObject userInfo = payload.optJSONObject("userInfo");
                    if (userInfo != null) {
                        mConfig.parseUserInfo(userInfo);
                    }

                    KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                    if (giftStoreView != null) giftStoreView.showLoading();

                    KGPopView kgPopView = KGWindowManager.getNativeWindow(KGPopView.class);
                    if (kgPopView != null) kgPopView.showLoading();

                    requestInit(false, "event");
                } else if ("cms_backend_push".equals(cmd)) {
                    JSONObject payload = parameters.optJSONObject("payload");
                    JSONObject userInfo = payload.getJSONObject("userInfo");
                    mConfig.parseUserInfo(userInfo);

                    // Type 1 means store data changed and type 2 names a trigger to reload and
                    // show; any other type is only logged.
                    int type = payload.getInt("type");
                    if (type == 1) {

                        KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                        if (giftStoreView != null) {
                            giftStoreView.showLoading();
                            requestInit(false, "web");
                        } else {
                            KGPopView kgPopView = KGWindowManager.getNativeWindow(KGPopView.class);
                            if (kgPopView != null) {
                                kgPopView.showLoading();
                                requestInit(false, "web");
                            } else {
                                // callbackInitData recomputes iconInfo.dot from tab dots or this
                                // flag, so this flag keeps the dot on when no window is open to
                                // reload.
                                mConfig.hasDataChanged = true;
                                if (mConfig.initIconInfo != null) {
                                    // 如果有显示过入口就把红点也显示
                                    mConfig.initIconInfo.dot = true;
                                }
                                callbackInitData();

                            }
                        }
                    } else if (type == 2) {
                        String triggerId = payload.optString("trigger_id", "");
                        // isShow true opens the popup when matching triggers are loaded.
                        requestInitTrigger(triggerId, true);
                    } else {
                        KGLog.w("[sdk-log]", "[KGGiftStore|runOnUIThread]==> push message type: " + type);
                    }
                } else if ("payment_success".equals(cmd)) {
                    // 判断是否是Cms订单的推送支付成功推送
                    JSONObject payload = parameters.getJSONObject("payload");
                    // 1-Cms订单, 0-非Cms订单
                    int is_cms = payload.optInt("is_cms", -1);
                    // optInt defaults to -1, so only an explicit 0 runs the refresh check, and the
                    // store reloads only when the check reports true. A value of 1 or an absent
                    // field does nothing.
                    if (is_cms == 0) {
                        // 非cms订单更新商店数据
                        new KGApi().initIsRefresh(new KGApi.LoadCallback<Boolean>() {
                            @Override
                            public void onSucceed(Boolean isRefresh) {
                                if (isRefresh) requestInit(false, "pay");
                            }

                            @Override
                            public void onError(String message) {
                            }
                        });
                        return;
                    }
                }

            } else if ("showGiftStoreWindowExt".equals(method)) {
                // go_to_type defaults to "1" when absent, and an explicit empty value clears the
                // goto type. bi_track_key replaces the stored key only when it is not empty.
                JSONObject parameters = jsonObject.getJSONObject("parameters");
                String type = parameters.optString("type");
                int windowId = parameters.optInt("window_id");
                String windowKey = parameters.optString("window_key");
                String eventId = parameters.optString("event_id");
                String goToType = parameters.optString("go_to_type","1");
                if(!TextUtils.isEmpty(goToType)){
                    mConfig.setGotoType(goToType);
                }else {
                    mConfig.setGotoType("");
                }
                String biTrackKey = parameters.optString("bi_track_key", "");
                if(!TextUtils.isEmpty(biTrackKey)){
                    mConfig.setBiTrackKey(parameters.getString("bi_track_key"));
                }

                calculateScale();
                // "mall" opens only after tab data has loaded and when no store or pop window is
                // open. A nonzero window_id selects that overload; otherwise go_to_type and
                // window_key are passed. The first argument is 0 here, not safeWidthRate.
                if ("mall".equals(type)) {
                    List<TabInfo> tabInfos = mConfig.tabInfos();
                    if (tabInfos != null && !tabInfos.isEmpty()) {
                        if (KGWindowManager.getNativeWindow(KGGiftStoreView.class) != null) return;

                        if (KGWindowManager.getNativeWindow(KGPopView.class) != null) return;

                        KGGiftStoreView kgView ;
                        if (windowId != 0) {
                            kgView = KGGiftStoreView.create(0, String.valueOf(windowId));
                        } else {
                            kgView = KGGiftStoreView.create(0, goToType, windowKey);
                        }
                        KGTools.showKGView(kgView);
                    }
                } else if ("trigger".equals(type)) {
                    // Keeps the triggers whose event_id equals the given event id: ids [a, b, a]
                    // with event "a" keep two entries. Nothing opens when there are no triggers,
                    // no event id or no match.
                    List<TriggerInfo> triggerInfos = mConfig.triggerInfos;
                    if (triggerInfos == null || triggerInfos.isEmpty() || TextUtils.isEmpty(eventId))
                        return;

                    List<TriggerInfo> filter = new ArrayList<>();
                    for (int i = 0; i < triggerInfos.size(); i++) {
                        TriggerInfo info = triggerInfos.get(i);
                        if (info.event_id.equals(eventId)) {
                            filter.add(info);
                        }
                    }
                    if (filter.size() > 0) {
                        KGTools.showKGView(new PopTriggerActivityView(filter, false));
                    }
                }
            } else if ("updateUserInfo".equals(method)) {
                // updateUserInfo is used here rather than parseUserInfo; open views then show
                // loading while the data reloads with action "event".
                JSONObject parameters = jsonObject.getJSONObject("parameters");
                JSONObject userInfo = parameters.optJSONObject("userInfo");
                if (userInfo != null) {
                    mConfig.updateUserInfo(userInfo);
                }

                KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                if (giftStoreView != null) giftStoreView.showLoading();

                KGPopView kgPopView = KGWindowManager.getNativeWindow(KGPopView.class);
                if (kgPopView != null) kgPopView.showLoading();

                requestInit(false, "event");

            } else if ("hideGIftStore".equalsIgnoreCase(method)) {
                // Hides or shows every window in the group named after this class.
                KGWindowManager.hideWindowByGroup(KGGiftStore.class.getName());
            } else if ("showGIftStore".equals(method)) {
                KGWindowManager.showWindowByGroup(KGGiftStore.class.getName());
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGGiftStore|runOnUIThread]==> message parse failed", e);
        }
    }

    public OnGiftStoreCallback getCallback() {
        return mCallback;
    }

    public KGConfig getConfig() {
        return mConfig;
    }

    /**
     * The cast truncates toward zero: SCALE 0.5 with size 45 gives 22.
     */
    public static int realSize(float size) {
        return (int) (SCALE * size);
    }

    public static float realSizeF(float size) {
        return SCALE * size;
    }

    /**
     * The smaller ratio is used so a 1136x640 layout fits both dimensions. A 2272x1080 content
     * view gives min(2.0, 1.6875) = 1.6875. A view not yet laid out reports 0, which makes SCALE
     * 0.
     */
    private void calculateScale() {
        ViewGroup contentView = KGTools.getActivityContentView(KGTools.getActivity());

        int referenceWidth = 1136;
        int referenceHeight = 640;
        SCALE = Math.min(contentView.getWidth() * 1f / referenceWidth, contentView.getHeight() * 1f / referenceHeight);
    }

    private void queryResourceVersion() {
        new KGApi().queryResourceVersionInfo(new KGApi.LoadCallback<List<ResourceVersion>>() {
            @Override
            public void onSucceed(List<ResourceVersion> resourceVersions) {
                KGLog.i(_TAG, "[KGGiftStore|queryResourceVersion|onSucceed]==> get resource list success");
                new KGHelper().downloadResourceZipIfNeed(resourceVersions);
            }

            @Override
            public void onError(String message) {
                KGLog.w(_TAG, "[KGGiftStore|queryResourceVersion|onError]==> get resource list failed: " + message);
                // On error the helper is still called with an empty list, so the zip check runs
                // either way.
                new KGHelper().downloadResourceZipIfNeed(new ArrayList<ResourceVersion>());
            }
        });
    }

    /**
     * After success a popup opens only when isShow is true and pop triggers exist. Both callbacks
     * run and clear any pending pay-success handler.
     */
    public void requestInitTrigger(final String trigger_id, final boolean isShow){
        new KGApi().initTriggerPopData("init",trigger_id,mConfig.getBiTrackKey(), new KGApi.LoadCallback<Boolean>() {
            @Override
            public void onSucceed(Boolean aBoolean) {
                List<TriggerInfo> triggerInfos = mConfig.findPopTriggerInfoList();
                if(triggerInfos.size()>0 && isShow){
                    KGTools.showKGView(new PopTriggerActivityView(triggerInfos,false));
                }
                if (delayedHandlePayResult != null) {
                    ThreadUtil.runOnUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
            }

            @Override
            public void onError(String message) {
                KGLog.w(_TAG, "[KGGiftStore|requestInitTrigger|onError]==> get resource list failed: " + message);
                if (delayedHandlePayResult != null) {
                    ThreadUtil.runOnUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
            }
        });
    }

    public void requestInit(final boolean isInit, final String actionType) {
        isLoading = true;
        // The bi key is read once when the call is made, so a key changed during the request does
        // not affect it.
        final String biTrackKey = mConfig.getBiTrackKey();
        new KGApi().init(isInit, biTrackKey, actionType, new KGApi.LoadCallback<KGConfig>() {
            @Override
            public void onSucceed(KGConfig newConfig) {
                BiUtil.get().requestData(actionType, true);
                BiUtil.get().requestInitResult(isInit ? "init" : "click");

                // callbackInitData posts it again with a new delay when the entrance end time is
                // still ahead.
                ThreadPools.getInstance().getMainHandler().removeCallbacks(mConfig.resetIconTask);

                // When the tip id stays the same, the old tipsMaxCount is carried into the new
                // tips, so a refresh does not reset it: old "t1" with 2 and new "t1" gives the new
                // tips 2.
                String tipsId_old = mConfig.tips == null ? null : mConfig.tips.id;
                String tipsId_new = newConfig.tips == null ? null : newConfig.tips.id;

                if (tipsId_old != null && tipsId_old.equals(tipsId_new)) {
                    newConfig.tips.tipsMaxCount = mConfig.tips.tipsMaxCount;
                }

                // Data is copied into the existing mConfig object rather than replacing the
                // reference, and only then is the default tab index set up.
                mConfig.copyDataFromConfig(newConfig);
                mConfig.initDefaultTabIndex();

                WorkFlow.Builder flow = new WorkFlow.Builder();
                WorkNodeFactory workNodeFactory = new WorkNodeFactory();
                // The first load runs the popup data, init data, readiness and tips nodes. A
                // refresh skips the popup node and adds tips only when the tip id changed,
                // removing the old tipsTask first.
                if (isInit) {
                    flow.addNode(workNodeFactory.buildCallbackPopupDataWorkNode())
                        .addNode(workNodeFactory.buildCallbackInitDataWorkNode())
                        .addNode(workNodeFactory.buildCheckIsReady())
                        .addNode(workNodeFactory.buildCallbackTipsWorkNode());
                } else {
                    flow.addNode(workNodeFactory.buildCallbackInitDataWorkNode())
                        .addNode(workNodeFactory.buildCheckIsReady());
                    if (!TextUtils.equals(tipsId_old, tipsId_new)) {
                        ThreadPools.getInstance().getMainHandler().removeCallbacks(mConfig.tipsTask);
                        flow.addNode(workNodeFactory.buildCallbackTipsWorkNode());
                    }
                }
                flow.build().start();

                isLoading = false;
                // Detail windows are closed after every successful load, before the open store or
                // pop view is updated.
                KGWindowManager.closeWindow(PropPkgDetailsView.class.getName());
                KGWindowManager.closeWindow(PropDetailsView.class.getName());

                // Only one view is updated: the store view when it is open, otherwise the pop
                // view.
                KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                if (giftStoreView != null) {
                    giftStoreView.layoutViewAndUpdateData(false, actionType);
                } else {
                    KGPopView kgPopView = KGWindowManager.getNativeWindow(KGPopView.class);
                    if (kgPopView != null) {
                        kgPopView.updateData();
                        kgPopView.updateUI();
                    } else {
                        KGLog.i(_TAG, "[KGGiftStore|requestInit|onSucceed]==> not found view");
                    }
                }
                if (delayedHandlePayResult != null) {
                    // Posted after the views have been updated with the new data.
                    ThreadPools.postToUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
            }

            @Override
            public void onError(String message) {
                // On failure, open views show their error state and any pending pay handler still
                // runs. If an entrance has been shown, its status is set false and reported to the
                // host.
                isLoading = false;
                KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                if (giftStoreView != null) giftStoreView.loadErrorView();

                KGPopView kgPopView = KGWindowManager.getNativeWindow(KGPopView.class);
                if (kgPopView != null) kgPopView.loadErrorView();

                if (delayedHandlePayResult != null) {
                    ThreadPools.postToUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
                BiUtil.get().requestData(actionType, false);
                if (mConfig.initIconInfo != null) {
                    mConfig.initIconInfo.status = false;
                    callbackInitData();
                }
            }
        });
    }

    /**
     * The pop view opens when the popup tab has gift package chains, or when it is an activity tab
     * with tasks. Otherwise the full store opens only if requested, and the warning is logged even
     * then.
     */
    public void showPopMall(boolean isHaveGiftStore) {
        TabInfo info = mConfig.findPopupTabInfo();
        if (info != null && !info.giftPkgChainInfos.isEmpty()) {
            KGTools.showKGView(KGPopView.create(info));
        } else if (info != null && info instanceof ActivityTabInfo && !((ActivityTabInfo) info).activityTasks.isEmpty()){
            KGTools.showKGView(KGPopView.create(info));
        } else {
            if (isHaveGiftStore) {
                KGTools.showKGView(KGGiftStoreView.create(mConfig.safeWidthRate));
            }
            KGLog.w("[sdk-log]", "[KGGiftStore|runOnUIThread]==> showPopupWindow: giftPkgChain is empty");
        }
    }

    /**
     * Only tips == 1 sends a requestGameTips callback with the item id; the return value says
     * whether that callback was sent.
     */
    public boolean callbackTips(GiftPkgItemInfo info) {
        if (info.tips == 1) {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "code", 0);
            JsonUtil.put(json, "message", "ok");

            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "requestGameTips");
            JsonUtil.put(data, "item_id", info.itemId);
            JsonUtil.put(json, "data", data);
            mCallback.onGiftStoreCallback(json);
        }
        return info.tips == 1;
    }

    /**
     * Sends the entrance icon state to the host. It does nothing unless both a callback and an
     * initIconInfo exist.
     */
    public void callbackInitData() {
        if (mCallback == null || mConfig.initIconInfo == null) {
            KGLog.w("[sdk-log]", "[KGGiftStore|callbackInitData]==> mCallback is null || mConfig.initIconInfo is null");
            return;
        }
        InitIconInfo iconInfo = mConfig.initIconInfo;
        long server = mConfig.syncServerTime();
        long delayTime = iconInfo.endTime - server;
        // Integer division means anything under one second counts as expired: 5500 ms left reposts
        // resetIconTask after 5500 ms, while 800 ms gives 0 and the icon is reset.
        if (delayTime / 1000 > 0) {
            // 设置宝箱隐藏倒计时任务
            ThreadPools.getInstance().getMainHandler().removeCallbacks(mConfig.resetIconTask);
            ThreadPools.getInstance().getMainHandler().postDelayed(mConfig.resetIconTask, delayTime);
        } else {
            // 宝箱超时处理
            iconInfo.icon = mConfig.defIcon();
            iconInfo.endTime = 0;
        }

        // dotNum counts tabs with a dot, and dot is true when data changed or any tab has one: 3
        // tabs with 1 dot give dotNum 1 and dot true.
        int count = 0;
        for (TabInfo tabInfo : mConfig.tabInfos()) count += tabInfo.dot ? 1 : 0;
        iconInfo.dotNum = count;
        iconInfo.dot = mConfig.hasDataChanged || count > 0;

        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", 0);
        JsonUtil.put(json, "message", "ok");

        JSONObject data = new JSONObject();
        JsonUtil.put(data, "type", "init");
        JsonUtil.put(data, "icon_info", iconInfo.toJsonObj());
        List<InitIconInfo> list = mConfig.extraEnters;
        // The extras array is always included and is empty when there are no extra entrances.
        JSONArray extras = new JSONArray();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                extras.put(list.get(i).toJsonObj());
            }
        }
        JsonUtil.put(data, "additional_entrance_icon_infos", extras);

        JsonUtil.put(json, "data", data);
        mCallback.onGiftStoreCallback(json);
    }

    /**
     * Keeps one trigger entrance per event id, reported as trigger_icon_infos. Entries (a,100),
     * (b,50), (a,200) give [(b,50), (a,200)], because a replaced entry moves to the end. On equal
     * end times the first entry stays.
     */
    public void callbackTriggerInfo() {
        List<InitIconInfo> triggerEnters = mConfig.triggerEnters;
        if (mCallback == null|| triggerEnters == null) {
            KGLog.w("[sdk-log]", "[KGGiftStore|callbackInitData]==> mCallback is null || mConfig.triggerEnters is null");
            return;
        }

        List<InitIconInfo> filterList = new ArrayList<>();
        // 找出每个event_id中结束时间最晚的入口
        for(InitIconInfo iconInfo : mConfig.triggerEnters){
            if(filterList.size() == 0){
                filterList.add(iconInfo);
            }else{
                boolean isAdd = false;
                for(InitIconInfo addItem : filterList){
                    if(iconInfo.eventId.equals(addItem.eventId)){
                        isAdd = true;
                        if(iconInfo.endTime > addItem.endTime){
                            // Removing from the list being iterated is fine here only because the
                            // loop breaks right after.
                            filterList.remove(addItem);
                            filterList.add(iconInfo);
                        }
                        break;
                    }
                }
                if(!isAdd){
                    filterList.add(iconInfo);
                }
            }
        }

        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", 0);
        JsonUtil.put(json, "message", "ok");

        JSONObject data = new JSONObject();
        JsonUtil.put(data, "type", "trigger_entrance_info");

        JSONArray array = new JSONArray();
        if (!filterList.isEmpty()) {
            for (int i = 0; i < filterList.size(); i++) {
                array.put(filterList.get(i).toJsonObj());
            }
        }
        JsonUtil.put(data, "trigger_icon_infos", array);

        JsonUtil.put(json, "data", data);
        mCallback.onGiftStoreCallback(json);
    }
}
