/*
 * Abstract base for the gift store's runtime configuration: it holds the parsed server data (tabs,
 * trigger popups, tips, entry icons), a server clock rebuilt from one sync point, and two
 * readiness flags that gate one-shot listeners. Subclasses fill it through the abstract parse and
 * price methods. Lookups such as findPayInfoOnCurrent and findAndRemovePayInfoOnCache match a
 * purchase against the live tabs or a cached record. The runnables resetIconTask, tipsTask and
 * RetryInitRequest call back into KGGiftStore. copyDataFromConfig carries state over from a
 * previous instance.
 */
package com.lorlabex.giftstore;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.BaseImgSource;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.InitIconInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.data.TipsData;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadPools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KGConfig {

    public int retryCount;
    public String pageTitle;//礼包商店标题
    public String gotoType;//所需要跳转uri类型
    public String baseUrl;//跳转uri根地址
    public long currentTimeStamp;//本地的服务器时间
    public TipsData tips;// tips配置

    public int currentTabIndex = -1;//当前主页签索引

    /**
     * These two fields form one sync point: the server time in milliseconds and the local
     * elapsedRealtime reading taken at that moment. syncServerTime extrapolates from them.
     */
    private long timeStamp, timeReferTo;//服务器的时间和对应的本地的时间

    private String defIcon;//礼包按钮默认图标地址
    public float safeWidthRate;//屏幕留空比例
    /**
     * These initializers read SharedPreferences when the object is built, so KGTools must already
     * hold an activity and an app context. A missing key falls back to "0".
     */
    public String currentResourceVersion = SPUtil.getStr(KGTools.getActivity(), KGGiftStore.KEY_RESOURCE_VERSION, "0");//当前资源包版本号
    public String currentPackageId = SPUtil.getStr(KGTools.getAppContext(), KGGiftStore.KEY_RESOURCE_PACKAGE_ID, "0");//当前资源包ID
    public String cdnPath4Img;//cdn图片base路径
    public String cdnPath4Zip;//CDN下载资源包路径
    private String windowBgImg;//全局框背景图

    public int popup;//1  弹框
    public boolean isLtr;//从左往右
    public boolean isResourceReady;//资源准备好了
    private String biTrackKey;//bi日志
    public String userInfo;//用户自定义信息
    public String cityLevel;//城镇等级
    private String gold;
    public List<InitIconInfo> extraEnters;
    public List<InitIconInfo> triggerEnters;

    public InitIconInfo initIconInfo;
    public List<String> supportPayChannel;// 初始化获取到的支持的支付渠道
    public boolean hasDataChanged;
    public BaseImgSource baseImgSrc;
    public List<TriggerInfo> triggerInfos;
    public RetryInitRequest retryInitRequest;
    private List<TabInfo> tabInfos;

    /**
     * Each listener fires at most once, because the callback methods clear it after invoking it.
     */
    private OnReadyListener mReadyListener, mPopupReadyListener;

    /**
     * Returns -1 when there are no tabs. Otherwise it finds the first recommended tab (or 0) and
     * compares it with currentTabIndex. For example, with the recommended tab at 2 and
     * currentTabIndex 0, it returns 0; with currentTabIndex 2, it returns 2.
     */
    public int getDefTabIndex() {
        if (tabInfos == null || tabInfos.isEmpty()) {
            return -1;
        }
        int recommendTab = -1;
        for (int i = 0; i < tabInfos.size(); i++) {
            if (tabInfos.get(i).isRecommend == 1) {
                recommendTab = i;
                break;
            }
        }
        int defTab = recommendTab >= 0 ? recommendTab : 0;
        if (defTab != currentTabIndex) {
            return currentTabIndex;
        }
        return defTab;
    }

    /**
     * 服务器时间定义
     */
    public void setServerTime(long serverTimeStamp, long localTimeStamp) {
        // localTimeStamp must come from SystemClock.elapsedRealtime, because syncServerTime
        // subtracts it from that clock.
        timeReferTo = localTimeStamp;
        timeStamp = serverTimeStamp;
    }

    public long syncServerTime() {
        // Example: server 1,000,000 synced at elapsed 5,000; now elapsed 8,000 gives 1,003,000 ms.
        // The result is also cached in currentTimeStamp.
        currentTimeStamp = timeStamp + (SystemClock.elapsedRealtime() - timeReferTo);
        return currentTimeStamp;
    }

    /**
     * Lazily creates the list, so callers always get a non-null list they can add to or clear.
     */
    public List<TabInfo> tabInfos() {
        if (tabInfos == null) {
            tabInfos = new ArrayList<>();
        }
        return tabInfos;
    }

    public String gold() {
        if (TextUtils.isEmpty(gold)) {
            return "0";
        }
        return gold;
    }

    public void setGold(String gold) {
        this.gold = gold;
        // Refreshes the gold display only when a store window is currently open; otherwise only
        // the field changes.
        KGGiftStoreView store = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
        if (store != null) {
            store.updateGoldCount();
        }
    }

    void setDefIcon(String defIcon) {
        // The server sends an image key; it is turned into a full URL before being stored.
        this.defIcon = ImgToUrl.keyToUrl(defIcon);
    }

    public String defIcon() {
        return defIcon;
    }

    void setBiTrackKey(String traceKey) {
        biTrackKey = traceKey;
    }

    void setGotoType(String gotoType) {
        this.gotoType = gotoType;
    }

    /**
     * Picks the first tab with isRecommend == 1, or tab 0 if none is recommended. An empty list
     * resets the index to -1.
     */
    public void initDefaultTabIndex() {
        if (tabInfos().isEmpty()) {
            currentTabIndex = -1;
        } else {
            int defTab = 0;
            for (int i = 0; i < tabInfos.size(); i++) {
                if (tabInfos.get(i).isRecommend == 1) {
                    defTab = i;
                    break;
                }
            }
            currentTabIndex = defTab;
        }
    }

    /**
     * Re-finds a purchase in the current tabs, matching window type and id, then chain group id,
     * then package id. Activity purchases must also match activity id and type. A package
     * qualifies only if times is positive or -1.
     */
    public PayParams findPayInfoOnCurrent(PayParams payInfo) {
        if (payInfo == null) {
            return null;
        }
        List<TabInfo> tabInfos = tabInfos();
        for (int i = 0; i < tabInfos.size(); i++) {
            TabInfo tabInfo = tabInfos.get(i);
            if (tabInfo.windowType == payInfo.windowType() && tabInfo.windowId.equals(payInfo.windowId())) {
                if (payInfo.isActivity() && tabInfo instanceof ActivityTabInfo) {
                    ActivityTabInfo activityTab = (ActivityTabInfo) tabInfo;
                    if (!payInfo.activityId().equals(activityTab.activityId) || !payInfo.activityType().equals(activityTab.activityType)) {
                        continue;
                    }
                }
                for (int cI = 0; cI < tabInfo.giftPkgChainInfos.size(); cI++) {
                    GiftPkgChainInfo chainInfo = tabInfo.giftPkgChainInfos.get(cI);
                    if (payInfo.chainGroupId().equals(chainInfo.groupId)) {
                        for (int gI = 0; gI < chainInfo.giftPkgInfos.size(); gI++) {
                            GiftPkgInfo giftPkgInfo = chainInfo.giftPkgInfos.get(gI);
                            if (payInfo.giftPkgInfo().packageId.equals(giftPkgInfo.packageId)) {
                                if (giftPkgInfo.times > 0 || giftPkgInfo.times == -1) {
                                    // Builds a fresh PayParams from the live tab objects and their
                                    // indices, keeping only actionFrom from the input.
                                    return new PayParams()
                                            .windowInfo(tabInfo)
                                            .chainInfo(chainInfo)
                                            .chainIndex(cI)
                                            .giftPkgInfo(giftPkgInfo)
                                            .giftPkgIndex(gI)
                                            .actionFrom(payInfo.actionFrom());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Null covers no match, a sold-out package, and a null argument.
        return null;
    }

    /**
     * The cache is one JSON object keyed by productId. A found entry is consumed: it is removed,
     * and the whole key is deleted once no entries remain, so a second call for the same product
     * returns null.
     */
    public PayParams findAndRemovePayInfoOnCache(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }
        String cacheJs = SPUtil.getStr(KGTools.getActivity(), "buy_gift_pkg_log");
        if (TextUtils.isEmpty(cacheJs)) {
            return null;
        }
        JSONObject cacheInfos = JsonUtil.buildJSONObject(cacheJs);
        JSONObject payInfo = cacheInfos.optJSONObject(productId);
        if (payInfo == null) {
            return null;
        }
        cacheInfos.remove(productId);
        if (cacheInfos.length() > 0) {
            SPUtil.putStr(KGTools.getActivity(),
                    "buy_gift_pkg_log", cacheInfos.toString());
        } else {
            SPUtil.remove(KGTools.getActivity(), "buy_gift_pkg_log");
        }
        PayParams payParams = new PayParams();
        payParams.parse(payInfo);
        return payParams;
    }

    /**
     * Both the front end and the resource package must be ready for this to be true.
     */
    public synchronized boolean isReady() {
        return isReady && isResourceReady;
    }

    private boolean isReady = false;

    /**
     * Fires the popup listener before the ready listener. callbackReady runs here whatever the
     * isReady flag is, so the ready listener fires on whichever readiness event comes first.
     */
    public synchronized void setResourceReady() {
        isResourceReady = true;
        callbackPopupReady();
        callbackReady();
    }

    /**
     * Not synchronized itself, but the listener hand-off inside callbackReady is.
     */
    void setGameFrontEndReady() {
        this.isReady = true;
        callbackReady();
    }

    private synchronized void callbackReady() {
        if (mReadyListener != null) {
            mReadyListener.onReady();
            mReadyListener = null;
        }
    }

    private synchronized void callbackPopupReady() {
        if (mPopupReadyListener != null) {
            mPopupReadyListener.onReady();
            mPopupReadyListener = null;
        }
    }

    /**
     * Returns the first trigger marked is_pop in list order, or null.
     */
    public TriggerInfo findPopTriggerInfo() {
        if (triggerInfos == null || triggerInfos.isEmpty()) {
            return null;
        }
        for (int i = 0; i < triggerInfos.size(); i++) {
            if (triggerInfos.get(i).is_pop) {
                return triggerInfos.get(i);
            }
        }
        return null;
    }

    /**
     * Takes the event_id of the first popup trigger and collects every trigger sharing it,
     * including that trigger, in list order. Example: triggers [A(e1), B(e2, pop), C(e2)] give [B,
     * C]. The list is empty when no trigger pops.
     */
    public List<TriggerInfo> findPopTriggerInfoList() {
        List<TriggerInfo> triggerInfoList = new ArrayList<>();
        if (triggerInfos == null || triggerInfos.isEmpty()) {
            return triggerInfoList;
        }
        for (int i = 0; i < triggerInfos.size(); i++) {
            if (triggerInfos.get(i).is_pop) {
                String eventId = triggerInfos.get(i).event_id;
                for (TriggerInfo info : triggerInfos) {
                    if (info.event_id.equals(eventId)) {
                        triggerInfoList.add(info);
                    }
                }
                break;
            }
        }
        return triggerInfoList;
    }

    /**
     * Unlike initDefaultTabIndex, this gives null rather than tab 0 when no tab is recommended.
     */
    public TabInfo findPopupTabInfo() {
        int index = -1;
        for (int i = 0; i < tabInfos().size(); i++) {
            if (tabInfos.get(i).isRecommend == 1) {
                index = i;
                break;
            }
        }
        if (index < 0 || index >= tabInfos().size()) {
            return null;
        }
        return tabInfos().get(index);
    }

    /**
     * Posted to re-run the init-data callback. It does nothing until initIconInfo has been set.
     */
    public Runnable resetIconTask = new Runnable() {
        @Override
        public void run() {
            if (initIconInfo != null) {
                KGGiftStore.get().callbackInitData();
            }
        }
    };

    /**
     * Shows a tip repeatedly. Each run spends one of tipsMaxCount, sends the tip through the store
     * callback, and reschedules itself on the main handler while count remains.
     */
    public Runnable tipsTask = new Runnable() {
        @Override
        public void run() {
            TipsData tips = KGConfig.this.tips;
            if (tips == null) {
                return;
            }
            if (tips.tipsMaxCount <= 0 || TextUtils.isEmpty(tips.tips)) {
                tips.tipsMaxCount = 0;
                return;
            }
            tips.tipsMaxCount--;
            // Used as the expiry when tips.endTime is 0.
            long timeValid = 2147483647000L;
            if (tips.endTime != 0) {
                timeValid = tips.endTime;
            }
            // Seconds left until expiry. Example: 300,000 ms left gives 300 s, which passes the 60
            // s check. With tipsTimes 600, the shown duration is cut to 300 and no further repeat
            // is scheduled.
            long tipsInterval = (timeValid - syncServerTime()) / 1000L;
            if (tipsInterval < 60) { //若小于1分钟，则不生效
                tips.tipsMaxCount = 0;
            } else {
                if (tipsInterval < tips.tipsTimes) { //回调接口需要显示的剩余时间修改为 距离过期剩余的时间
                    tips.tipsMaxCount = 0;
                    tips.tipsTimes = tipsInterval;
                }
                JSONObject result = new JSONObject();
                JsonUtil.put(result, "code", 0);
                JsonUtil.put(result, "message", "ok");
                JsonUtil.put(result, "data", tips.toJsonObject());
                KGGiftStore.get().getCallback().onGiftStoreCallback(result);
            }
            if (tips.tipsMaxCount > 0) {
                ThreadPools.getInstance().getMainHandler()
                        .postDelayed(this, (tips.tipsInterval + tips.tipsTimes) * 1000L);
            }
        }
    };

    /**
     * Only stores the listener; it is not fired now even if the config is already ready.
     */
    public synchronized void setOnReadyListener(OnReadyListener listener) {
        mReadyListener = listener;
    }

    /**
     * If resources are already ready, the listener fires immediately instead of waiting.
     */
    public synchronized void setPopupReadyListener(OnReadyListener listener) {
        mPopupReadyListener = listener;
        if (isResourceReady) {
            callbackPopupReady();
        }
    }


    /**
     * Carries the time sync point, display data and tabs over from an older config. The tab list
     * is refilled rather than replaced, so this config keeps its own list object while sharing the
     * TabInfo elements. defIcon is kept when the old one is empty. Triggers, gold, listeners and
     * readiness flags are not copied.
     */
    void copyDataFromConfig(KGConfig oldConfig) {
        timeStamp = oldConfig.timeStamp;
        timeReferTo = oldConfig.timeReferTo;
        currentTimeStamp = oldConfig.currentTimeStamp;
        pageTitle = oldConfig.pageTitle;
        popup = oldConfig.popup;
        baseImgSrc = oldConfig.baseImgSrc;
        windowBgImg = oldConfig.windowBgImg;
        initIconInfo = oldConfig.initIconInfo;
        if (!TextUtils.isEmpty(oldConfig.defIcon)) {
            defIcon = oldConfig.defIcon;
        }
        extraEnters = oldConfig.extraEnters;
        tips = oldConfig.tips;
        tabInfos().clear();
        tabInfos().addAll(oldConfig.tabInfos());
    }

    /**
     * Re-sends the init request with the retry flag set, keeping the action type given at
     * construction.
     */
    public class RetryInitRequest implements Runnable {

        private String actionType;

        RetryInitRequest(String type) {
            actionType = type;
        }

        @Override
        public void run() {
            KGGiftStore.get().requestInit(true, actionType);
        }

    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * 更新角色数据
     */
    public abstract void updateUserInfo(JSONObject userInfo);

    /**
     * 设置用户数据
     */
    public abstract void parseUserInfo(JSONObject userInfo);

    /**
     * 设置渠道商品信息
     */
    public abstract void setIapConfig(JSONObject data);

    /**
     * 获取商品价格以及货币符号
     */
    public abstract String[] findPriceInfoByProductId(String productId);

    /**
     * 计算原价
     */
    public abstract String calculateOriginalPrice(String price, String priceNum, String beCalculated);

    /**
     * 不同配置 初始化功能
     */
    public abstract void initConfigDiff(JSONObject data) throws JSONException;

    /**
     * Derived lazily as an MD5 of userInfo plus the package name, then cached; if userInfo is
     * null, the string "null" is hashed.
     */
    public String getBiTrackKey() {
        if (TextUtils.isEmpty(biTrackKey)) {
            biTrackKey = KGTools.md5(userInfo + KGTools.pkgName);
        }
        return biTrackKey;
    }

    /**
     * Clears the red dot on the first extra entry whose windowId, converted to a string, equals
     * the tab's windowId.
     */
    public void updateExtraEnterDot(TabInfo tabInfo) {
        if (extraEnters == null || extraEnters.isEmpty()) {
            return;
        }
        for (int i = 0; i < extraEnters.size(); i++) {
            InitIconInfo exEnter = extraEnters.get(i);
            if (tabInfo.windowId.equals(exEnter.windowId + "")) {
                exEnter.dot = false;
                break;
            }
        }
    }

    public void setWindowBgImg(String windowBgImg) {
        this.windowBgImg = windowBgImg;
    }

    public String windowBgImg() {
        return windowBgImg;
    }

}
