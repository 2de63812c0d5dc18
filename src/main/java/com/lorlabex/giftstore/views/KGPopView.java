/*
 * Base for popup windows that show one tab's gift packages or activity. create picks a concrete
 * popup from the tab's window type and activity type. The constructor stores the tab, creates the
 * buy helper and runs initData then initView, logging rather than throwing if either fails.
 * Attaching reports the popup opening; detaching clears image caches and, by default, tells the
 * game callback the popup closed. A lazily built loading overlay covers the view while busy, and
 * buy clicks are routed by package type into BuyProcessUtil.
 */
package com.lorlabex.giftstore.views;

import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.views.PopViewActivityAccumulatedSpendNVewImpl;
import com.lorlabex.giftstore.impl.views.PopViewActivityOptionalGiftVewImpl;
import com.lorlabex.giftstore.impl.views.PopViewBuyNSendMActivityImpl;
import com.lorlabex.giftstore.impl.views.PopViewFirstChargeViewImpl;
import com.lorlabex.giftstore.impl.views.PopViewGiftPkgImpl;
import com.lorlabex.giftstore.impl.views.PopViewSingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.PopViewSingleGiftPkgActivityImpl;
import com.lorlabex.giftstore.interfaces.IBuyProcessView;
import com.lorlabex.giftstore.interfaces.IStartBuy;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.BuyProcessUtil;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

import org.json.JSONObject;

public abstract class KGPopView extends KGViewGroup implements IBuyProcessView, IStartBuy {

    /**
     * Created on the first showLoading and reused after that.
     */
    protected KGLoadingView kg_loading;
    /**
     * True by default, so closing a popup notifies the game unless a caller sets it to false.
     */
    public boolean isSendGameClose = true;

    /**
     * Source tag for clicks from a popup; the store window uses "click".
     */
    protected final String actionFrom = "popup";
    protected TabInfo mTabInfo;
    private BuyProcessUtil buyProcessUtil;

    /**
     * Window type 1 gives the gift package popup. Type 2 maps the activity type string to an index
     * and then to a view. Any other window type or an unknown activity type returns null, so
     * callers must check. For type 2 the tab must be an ActivityTabInfo with a non-null
     * activityType, since the cast and the string switch would throw otherwise.
     */
    public static KGPopView create(TabInfo tabInfo) {
        KGPopView kgPopView = null;
        if (tabInfo.windowType == 1) {
            kgPopView = new PopViewGiftPkgImpl(tabInfo);
        } else if (tabInfo.windowType == 2) {
            ActivityTabInfo activityTabInfo = (ActivityTabInfo) tabInfo;
            // -1 matches no case in the second switch, which leaves kgPopView null.
            int type = -1;
            switch (activityTabInfo.activityType) {
                case "buy_n_send_m":
                    type = 0;
                    break;
                case "single_group_sales":
                    type = 1;
                    break;
                case "optional_package":
                    type = 2;
                    break;
                case "accumulated_spend_n":
                    type = 3;
                    break;
                case "first_charge":
                    type = 4;
                    break;
                case "single_buy_n_send_m":
                    type = 5;
            }
            switch (type) {
                case 0:
                    kgPopView = new PopViewBuyNSendMActivityImpl(activityTabInfo);
                    break;
                case 1:
                    kgPopView = new PopViewSingleGiftPkgActivityImpl(activityTabInfo);
                    break;
                case 2:
                    kgPopView = new PopViewActivityOptionalGiftVewImpl(activityTabInfo);
                    break;
                case 3:
                    kgPopView = new PopViewActivityAccumulatedSpendNVewImpl(activityTabInfo);
                    break;
                case 4:
                    kgPopView = new PopViewFirstChargeViewImpl(activityTabInfo);
                    break;
                case 5:
                    kgPopView = new PopViewSingleBuyNSendMViewImpl(activityTabInfo);
            }
        }

        // Group and identifier are set only on a created view; the constructor has already set
        // both.
        if (kgPopView != null) {
            kgPopView.setWindowIdentifier(KGPopView.class.getName());
            kgPopView.setWindowGroup(KGGiftStore.class.getName());
        }
        return kgPopView;
    }

    /**
     * initData runs before initView, and both run from this constructor, before any subclass field
     * initializers. An exception in either is logged with the subclass name, and the partly built
     * view is still returned.
     */
    public KGPopView(TabInfo tabInfo) {
        super(KGTools.getActivity());
        this.setWindowIdentifier(KGPopView.class.getName());         // 窗口标识
        this.setWindowGroup(KGGiftStore.class.getName());            // 窗口分组
        this.mTabInfo = tabInfo;
        this.buyProcessUtil = new BuyProcessUtil(this);
        this.setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__translucent"));
        try {
            initData();                                             // 实例化关联数据
            initView();                                             // 初始化布局
        } catch (Exception e) {
            KGLog.w(KGGiftStore._TAG, "[KGPopView]==> init view failed: " + getClass().getSimpleName(), e);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // The gift package popup reports its first chain, so its tab must hold at least one; other
        // popups report the whole tab.
        if (this instanceof PopViewGiftPkgImpl) BiUtil.get().openPopupWindow(mTabInfo.giftPkgChainInfos.get(0));
        else                                    BiUtil.get().openPopupWindow(mTabInfo);
    }

    @Override
    protected void onDetached() {
        // Unlike the store window, no tab or index state is reset here; only the caches are
        // cleared.
        ImgLoader.getCache().clearAllMemoryCache();
        ImgToUrl.clearCache();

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

    protected abstract void initData();
    protected abstract void initView();
    public abstract void updateData();
    public abstract void updateUI();
    public abstract void loadErrorView();
    public abstract boolean isActivityView();



    @Override
    public void showLoading() {
        // Built once and added after the popup's own views, with MATCH_PARENT, so it covers the
        // whole popup. It lives inside this view rather than in the window manager.
        if (kg_loading == null) {
            kg_loading = KGLoadingView.create(KGGiftStore.SCALE);
            kg_loading.setIsAddToWindowManager(false);
            kg_loading.setBackgroundColor(UIUtil.getColor(KGTools.getActivity(), "kg_tools__translucent"));
            addView(kg_loading, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        kg_loading.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        // Hides rather than removes, so the next showLoading reuses the overlay; a call before any
        // showLoading does nothing.
        if (kg_loading != null) kg_loading.setVisibility(GONE);
    }


    @Override
    public void startBuy(PayParams payParams) {
        // This differs from the store window. Types 1, 2, 3, 5 and 9 stop after reporting when
        // times is 0, while type 4 reports and still starts the buy flow. Types 6, 7, 8, 10 and
        // any other type do nothing.
        switch (payParams.giftPkgType()) {
            /** 礼包不可购买 */
            case 0: {
                buyProcessUtil.clickBuy(payParams, UIUtil.getString(getContext(), R.string.kg_gift_store__gift_pkg_overdue));
                break;
            }

            case 1:
            case 2:
            case 3:
            case 5:
            case 9: {
                /** 次数为0时只上报礼包状态，不进入购买流程 */
                if (payParams.giftPkgInfo().times == 0) {
                    BiUtil.get().checkGiftPkgStatus(payParams, "none");             // 数数
                    return;
                }
                buyProcessUtil.clickBuy(payParams, UIUtil.getString(getContext(),   R.string.kg_gift_store__toast_activity_finish));
                break;
            }

            case 4: {
                /** 次数为0时上报礼包状态，随后仍进入购买流程 */
                if (payParams.giftPkgInfo().times == 0) {
                    BiUtil.get().checkGiftPkgStatus(payParams, "none");                 // 数数
                }

                buyProcessUtil.clickBuy(payParams, UIUtil.getString(getContext(), R.string.kg_gift_store__toast_activity_finish));
                break;
            }

            default:
                break;
        }

    }

}
