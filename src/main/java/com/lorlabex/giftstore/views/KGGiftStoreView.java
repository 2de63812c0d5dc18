/*
 * Builds the full-screen gift store window and handles the behaviour its layouts share, leaving
 * the layout itself to subclasses. The factory methods create the store implementation and tag it
 * with the store's window group and identifier. The constructor measures the activity content
 * area, works out a side cutout inset, loads the background image and then calls the abstract
 * build hooks in a fixed order. Attaching loads data and reports the open event. Detaching resets
 * the tab and gift package selection held in the shared config, clears image caches and may notify
 * the game callback. Buy clicks are routed by package type into BuyProcessUtil, and a tab's red
 * dot is recomputed when the tab is read.
 */
package com.lorlabex.giftstore.views;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.giftstore.KGApi;
import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.ActivityTask;
import com.lorlabex.giftstore.data.FreeGroupData;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.GrowthFund;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.interfaces.IBuyProcessView;
import com.lorlabex.giftstore.interfaces.IStartBuy;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.BuyProcessUtil;
import com.lorlabex.giftstore.utils.GiftImgLoader;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class KGGiftStoreView extends KGViewGroup implements IBuyProcessView, IStartBuy {

    /**
     * Horizontal inset in pixels. It comes from a display cutout, or from the scale on older
     * systems, and stays 0 when neither case applies.
     */
    protected int mCutout;

    /**
     * Receives this view through its constructor; startBuy hands accepted clicks to it.
     */
    private BuyProcessUtil buyProcessUtil;         // 购买流程简化工具
    protected ImageView iv_bg;
    /**
     * When true, onDetached sends a GiftPopupWindowClose result to the game callback. It is false
     * by default here, unlike the popup view.
     */
    public boolean isSendGameClose = false;
    /**
     * Source tag for clicks from this window; the popup view uses "popup" instead.
     */
    protected final String actionFrom = "click";


    //========================= init =========================//
    public static final String
            PAYLOAD_DESC        = "desc",
            PAYLOAD_REVERSE     = "reverse",
            PAYLOAD_UPDATE_TIME = "update_time";

    /**
     * Each factory builds the store implementation and then sets the window group and identifier;
     * the identifier repeats what the constructor already set.
     */
    public static KGGiftStoreView create(float scale) {
        KGGiftStoreView storeView = new KGGiftStoreViewImpl(scale);
        storeView.setWindowGroup(KGGiftStore.class.getName());
        storeView.setWindowIdentifier(KGGiftStoreView.class.getName());
        return storeView;
    }

    /**
     * Passes windowId on to the implementation's constructor.
     */
    public static KGGiftStoreView create(float scale, String windowId) {
        KGGiftStoreView storeView = new KGGiftStoreViewImpl(scale, windowId);
        storeView.setWindowGroup(KGGiftStore.class.getName());
        storeView.setWindowIdentifier(KGGiftStoreView.class.getName());
        return storeView;
    }

    /**
     * Passes goToType and windowKey on to the implementation's constructor.
     */
    public static KGGiftStoreView create(float scale, String goToType, String windowKey) {
        KGGiftStoreView storeView = new KGGiftStoreViewImpl(scale, goToType, windowKey);
        storeView.setWindowGroup(KGGiftStore.class.getName());
        storeView.setWindowIdentifier(KGGiftStoreView.class.getName());
        return storeView;
    }

    /**
     * The activity content view must already be laid out, because its width and height size every
     * child; a 0 by 0 content area gives zero sizes to every hook. The abstract hooks run from
     * here, before the subclass's own field initializers, so they cannot rely on subclass fields
     * set by those initializers.
     */
    public KGGiftStoreView(float scale) {
        super(KGTools.getActivity());
        Activity activity = KGTools.getActivity();
        this.setWindowIdentifier(KGGiftStoreView.class.getName());
        this.buyProcessUtil     = new BuyProcessUtil(this);

        ViewGroup content       = KGTools.getActivityContentView(activity);
        int width               = content.getWidth();
        int height              = content.getHeight();

        // From API 28 the inset is the larger of the left and right safe insets, so both sides get
        // the same margin: left 80 and right 0 gives 80. Below 28 it is half the width removed by
        // the scale: a decor width of 2000 and scale 0.9 gives 2000 * 0.1 / 2 = 100. A scale
        // outside 0 to 1 leaves 0.
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) mCutout = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());

        } else if (scale > 0 && scale < 1) mCutout = (int)(activity.getWindow().getDecorView().getWidth() * (1.0f - scale) / 2);

        // Full-size background stretched with FIT_XY. It is added first, so in the default drawing
        // order every later child is drawn over it.
        iv_bg               = new ImageView(activity);
        iv_bg.setBackground(null);
        iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(iv_bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The configured key is turned into a URL but kept as the cache key. The image is decoded
        // at half the content size, for example 960 x 540 for 1920 x 1080, and skips the memory
        // cache. The bundled asset is shown while loading and on failure.
        String bg   = KGGiftStore.get().getConfig().windowBgImg();
        ImgLoader.load(ImgToUrl.keyToUrl(bg)).setCustomKey(bg)
                .skipMemoryCache()
                .size(width / 2, height / 2)
                .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                .error("android_asset://kg-gift-store/sdk__window_bg.png")
                .into(iv_bg);

        // Hooks run in this fixed order, each given the content width and height; views added by a
        // later hook are drawn over earlier ones in the default order.
        createTitleBarFirst(width, height);                             // 标题栏
        createEmptyAndErrorViewParent(width, height);                   // 异常装填view
        createContentAreaParent(width, height);                         // 内容区
        createLeftTabViewParent(width, height);                         // 页签区
        createRightContentParent(width, height);                        // 内容区
        createTitleBarLast(width, height);                              // 标题栏

        // The main view and loading hooks run last, after every create hook.
        initMainView(width, height);                                    // 主view
        initLoading();
    }


    /**
     * Empty input or the literal string "null" falls back to the configured default background.
     * Unlike the constructor, the uri goes to GiftImgLoader as given, with no key-to-URL step and
     * no decode size.
     */
    protected void updateBg(String uri) {
        if (TextUtils.isEmpty(uri) || "null".equals(uri)) uri = KGGiftStore.get().getConfig().windowBgImg();
        GiftImgLoader.load(uri).setCustomKey(uri)
                .skipMemoryCache()
                .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                .error("android_asset://kg-gift-store/sdk__window_bg.png")
                .into(iv_bg);
    }

    //========================= over =========================//

    //========================= life cycle =========================//
    @Override
    protected void onAttached() {
        // The default tab index is set up before the first layout, which reloads data with the
        // "init" action.
        KGGiftStore.get().getConfig().initDefaultTabIndex();
        layoutViewAndUpdateData(true, "init");

        // Loading shows only if the store is still loading at attach time; BiUtil then records
        // that the store window opened.
        if (KGGiftStore.get().isLoading) showLoading();
        BiUtil.get().openStoreWindow();
    }

    @Override
    protected void onDetached() {
        resetDefTabAndGiftPkgIndex();                               // 关闭商店时，重置tab 和 礼包Index
        // After the reset, the store's init-data callback runs and both the image memory cache and
        // the URL cache are emptied.
        KGGiftStore.get().callbackInitData();
        ImgLoader.getCache().clearAllMemoryCache();
        ImgToUrl.clearCache();

        // The result sent to the game is {code: 0, message: "ok", data: {type:
        // "GiftPopupWindowClose"}}. Nothing is sent when no callback is registered.
        if(this.isSendGameClose) {
            OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
            if (callback != null) {
                JSONObject result = JsonUtil.put("code", 0);
                JsonUtil.put(result, "message", "ok");
                JsonUtil.put(result, "data", JsonUtil.put("type", "GiftPopupWindowClose"));
                callback.onGiftStoreCallback(result);
            }
        }
    }
    //========================= over =========================//

    //========================= functional =========================//
    public abstract void updateGoldCount();
    public abstract void switchTabInfo(int position);
    public abstract void notifyLeftTabUI();
    /**
     * reloadData true asks for fresh data; action names the trigger, such as "init" from
     * onAttached.
     */
    public abstract void layoutViewAndUpdateData(boolean reloadData, String action);

    protected abstract void initMainView(int width, int height);
    protected abstract void initLoading();
    protected abstract void createTitleBarFirst(int width, int height);
    protected abstract void createEmptyAndErrorViewParent(int width, int height);   // 异常状态话view创建方法
    protected abstract void createContentAreaParent(int width, int height);
    protected abstract void createLeftTabViewParent(int width, int height);
    protected abstract void createRightContentParent(int width, int height);
    protected abstract void createTitleBarLast(int width, int height);

    @Override
    public abstract void showLoading();
    @Override
    public abstract void hideLoading();
    public abstract void loadErrorView();
    //========================= over =========================//

    //========================= event =========================//
    @Override
    public void startBuy(PayParams payParams) {
        // Routing by package type: 0 passes the overdue string to the buy flow. For 1 to 9, a
        // times of 0 reports "none" and stops; otherwise the buy flow starts. 10 starts the buy
        // flow without the times check, and any other type does nothing.
        int type = payParams.giftPkgType();
        switch (type) {
            /** 礼包已过期 */
            case 0: {
                buyProcessUtil.clickBuy(payParams, UIUtil.getString(getContext(), R.string.kg_gift_store__gift_pkg_overdue));
                break;
            }

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            {
                /** 次数为0时只上报礼包状态，不进入购买流程 */
                if (payParams.giftPkgInfo().times == 0) {
                    BiUtil.get().checkGiftPkgStatus(payParams, "none");             // 数数
                    return;
                }

                buyProcessUtil.clickBuy(payParams, UIUtil.getString(getContext(),   R.string.kg_gift_store__toast_activity_finish));
                break;
            }
            case 10: {
                buyProcessUtil.clickBuy(payParams, UIUtil.getString(getContext(), R.string.kg_gift_store__toast_activity_finish));
            }

            default:
                break;
        }

    }


    //========================= over =========================//

    //========================= other =========================//

    /** 重置选中Tab和礼包Index */
    private void resetDefTabAndGiftPkgIndex() {
        // Mutates the shared config in place: every tab loses its current flag and every chain's
        // curGiftPkgIndex returns to defGiftPkgIndex. currentTabIndex becomes -1, which is no list
        // position. tabInfos and each tab's chain list must be non-null.
        KGConfig config = KGGiftStore.get().getConfig();
        List<TabInfo> tabInfos = config.tabInfos();
        for (int i = 0; i < tabInfos.size(); i++) {
            TabInfo tabInfo = tabInfos.get(i);
            tabInfo.isCurrent = false;
            List<GiftPkgChainInfo> infos = tabInfo.giftPkgChainInfos;
            for (int j = infos.size() - 1; j >= 0; j--) {
                GiftPkgChainInfo info = infos.get(j);
                info.curGiftPkgIndex = info.defGiftPkgIndex;
            }
        }

        config.currentTabIndex = -1;
    }


    /**
     * Acts only on a tab that currently shows a dot. The dot stays if a chain holds a free package
     * or the free group has an unbought package. For an activity tab, it also stays if a task, or
     * a fund once bought, has rec_status 1. Otherwise the dot is cleared, the extra entry dot is
     * updated, the tab list is refreshed and every collected group id is reported as visited.
     */
    protected void requestSetGiftPkgChainRead(TabInfo info) {
        if (!info.dot) return;

        boolean keepDot = false;
        List<String> groupIds = new ArrayList<>();
        // 检测礼包节点的红点显示
        for (int i = info.giftPkgChainInfos.size() - 1; i >= 0; i--) {
            GiftPkgChainInfo giftPkgChainInfo = info.giftPkgChainInfos.get(i);
            groupIds.add(giftPkgChainInfo.groupId);

            // Once the dot is kept, later chains skip the free check, but their group ids are
            // still collected.
            if (keepDot) continue;
            List<GiftPkgInfo> giftPkgInfos = giftPkgChainInfo.giftPkgInfos;
            for (int j = giftPkgInfos.size() - 1; j >= 0; j--) {
                if (giftPkgInfos.get(j).isFree()) {
                    // info.dot is already true here, since the method returns early otherwise;
                    // keepDot is the flag that decides the outcome.
                    info.dot = true;
                    keepDot = true;
                    break;
                }
            }
        }

        // 检测免费区礼包的红点显示
        FreeGroupData freeGroup;
        // A missing free group or package list skips this check; any package whose buyStatus() is
        // false keeps the dot.
        if ((freeGroup = info.freeGroupData) != null && freeGroup.giftPkgInfos != null) {
            for (GiftPkgInfo giftPkgInfo : freeGroup.giftPkgInfos) {
                if (!giftPkgInfo.buyStatus()) {
                    info.dot    = true;
                    keepDot     = true;
                    break;
                }
            }
        }

        // 活动礼包任务
        if (info.windowType == 2) {
            // windowType 2 marks an activity tab, and the cast relies on such tabs being
            // ActivityTabInfo.
            ActivityTabInfo activityTabInfo = (ActivityTabInfo) info;
            if (activityTabInfo.activityTasks != null) {
                List<ActivityTask> tasks = activityTabInfo.activityTasks;
                for (int i = 0; i < tasks.size(); i++) {
                    groupIds.add(tasks.get(i).getGroup_id());
                    // The break also stops collecting later task group ids. That only matters when
                    // keepDot is true, and then nothing is sent.
                    if (tasks.get(i).getRec_status() == 1) {
                        keepDot = true;
                        info.dot = true;
                        break;
                    }
                }
            }

            // 成长基金红点
            if (activityTabInfo.growthFunds != null) {
                for (GrowthFund growthFund : activityTabInfo.growthFunds) {
                    groupIds.add(growthFund.getGroup_id());
                    // 已购买成长基金且领取状态为1时
                    if (activityTabInfo.isBuyFund) {
                        if (growthFund.getRec_status() == 1) {
                            info.dot = true;
                            keepDot = true;
                            break;
                        }
                    }
                }
            }
        }

        // Reached only when nothing keeps the dot. The local state and the left tab UI change at
        // once, before the server call, whose success and error are both ignored.
        if (!keepDot) {
            info.dot = false;
            KGGiftStore.get().getConfig().updateExtraEnterDot(info);
            notifyLeftTabUI();

            new KGApi().setGiftPkgChainVisited(groupIds, new KGApi.LoadCallback<Object>() {
                @Override
                public void onError(String msg) {

                }

                @Override
                public void onSucceed(Object obj) {

                }
            });
        }
    }



    //========================= over =========================//
}
