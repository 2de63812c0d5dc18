/*
 * Abstract base for a gift-store popup that shows one trigger configuration, taken either from a
 * single TriggerInfo or from element 0 of a list, and sends purchases through a BuyProcessUtil.
 * Both constructors set the current TriggerInfo, register the window identifier and group, and
 * then call the subclass's initView. Java runs subclass field initializers only after this
 * constructor returns, so initView cannot rely on them. Attaching and detaching report window open
 * and close through BiUtil, and detaching also clears image caches. The loading overlay is built
 * on first use and after that only shown or hidden.
 */
package com.lorlabex.giftstore.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.giftstore.interfaces.IBuyProcessView;
import com.lorlabex.giftstore.interfaces.IStartBuy;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.BuyProcessUtil;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class KGTriggerView extends KGViewGroup implements IBuyProcessView, IStartBuy {
    private BuyProcessUtil buyProcessUtil;
    /*礼包配置*/
    protected TriggerInfo mTriggerInfo;
    protected boolean isInit;
    /**
     * -1 when built from a single TriggerInfo, which has no list position; 0 when built from a
     * list, marking mTriggerInfo as element 0.
     */
    protected int mTriggerIndex;
    protected List<TriggerInfo> mTriggerInfoList;
    protected View.OnClickListener onClickListener;
    private KGLoadingView kg_loading;


    public KGTriggerView(TriggerInfo triggerInfo, boolean isInit) {
        super(KGTools.getActivity());
        // The single-item constructor gives an empty list rather than null, so subclasses can
        // iterate it without a null check.
        mTriggerInfoList = new ArrayList<>();
        mTriggerIndex = -1;
        this.mTriggerInfo = triggerInfo;
        this.isInit = isInit;
        buyProcessUtil = new BuyProcessUtil(this);
        setWindowIdentifier(KGTriggerView.class.getName());
        setWindowGroup(KGGiftStore.class.getName());

        initView();
    }

    public KGTriggerView(List<TriggerInfo> triggerInfoList, boolean isInit) {
        super(KGTools.getActivity());
        this.mTriggerInfoList = triggerInfoList;
        mTriggerIndex = 0;
        // Needs a non-empty list: an empty one throws IndexOutOfBoundsException and a null one
        // throws NullPointerException.
        mTriggerInfo = mTriggerInfoList.get(0);
        this.isInit = isInit;
        buyProcessUtil = new BuyProcessUtil(this);
        setWindowIdentifier(KGTriggerView.class.getName());
        setWindowGroup(KGGiftStore.class.getName());

        initView();
    }

    protected abstract void initView();

    @Override
    protected void onAttached() {
        super.onAttached();
        BiUtil.get().openTriggerWindow(mTriggerInfo);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // Clears both image caches on every detach, so the next window reloads its images.
        ImgLoader.getCache().clearAllMemoryCache();
        ImgToUrl.clearCache();
        BiUtil.get().closeTriggerWindow(mTriggerInfo);
    }

    public abstract void updateUI();

    public abstract void updateData(TriggerInfo triggerInfo);

    @Override
    public void showLoading() {
        // Built once and added as a full-size child over the content; later calls only change its
        // visibility.
        if(kg_loading == null) {
            kg_loading = KGLoadingView.create(KGGiftStore.SCALE);
            kg_loading.setIsAddToWindowManager(false);
            kg_loading.setBackgroundColor(UIUtil.getColor(KGTools.getActivity(), "kg_tools__translucent"));
            addView(kg_loading, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        kg_loading.setVisibility(View.VISIBLE);

    }

    @Override
    public void hideLoading() {
        if(kg_loading != null) {
            // Safe to call before showLoading: with no overlay yet this does nothing.
            kg_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void startBuy(PayParams payParams) {
        // The message is read from this view's context and passed to clickBuy with the pay
        // parameters.
        String errorMsg = UIUtil.getString(getContext(), R.string.kg_gift_store__toast_activity_finish);
        buyProcessUtil.clickBuy(payParams, errorMsg);
    }
}
