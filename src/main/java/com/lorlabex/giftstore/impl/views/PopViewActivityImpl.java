package com.lorlabex.giftstore.impl.views;

import android.widget.ImageView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.ActivityTask;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.adapter.ActivityBuyNSendMGiftPkgHolder;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.KGHelper;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.IToast;

import java.util.ArrayList;

/**
 * The popup of an activity tab: the activity's page (KGActivityView, as in the store) over a dim
 * cover, with a close button. The page's taps become purchases of the tapped package, as in the
 * store window.
 */
public class PopViewActivityImpl extends KGPopView {
    private KGActivityView page;

    public PopViewActivityImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        page = KGActivityView.create((ActivityTabInfo) mTabInfo, actionFrom, 1);
        LayoutParams lp = new LayoutParams(page.getLayoutParams().width, page.getLayoutParams().height);
        lp.addRule(CENTER_IN_PARENT);
        page.setId(page.getId() == NO_ID ? generateViewId() : page.getId());
        addView(page, lp);
        page.setOnItemClickListener((holder, view, pos) -> {
            if (holder instanceof ActivityBuyNSendMGiftPkgHolder && view == ((ActivityBuyNSendMGiftPkgHolder) holder).tv_price) {
                GiftPkgChainInfo chain = mTabInfo.giftPkgChainInfos.get(pos);
                buy(chain, pos, chain.curGiftPkgIndex);
            }
        });
        page.setOnActivityViewClickListener(new KGActivityView.OnActivityViewClickListener() {
            @Override
            public void onClick(android.view.View clickView, android.view.View view, int pos) {
                if ((clickView instanceof ActivitySingleGiftPkgViewImpl && view == ((ActivitySingleGiftPkgViewImpl) clickView).rl_price_parent)
                        || (clickView instanceof ActivitySingleBuyNSendMViewImpl && view == ((ActivitySingleBuyNSendMViewImpl) clickView).rl_price_parent)) {
                    buy(mTabInfo.giftPkgChainInfos.get(0), 0, pos);
                } else if (clickView instanceof ActivityAccumulatedSpendNViewImpl && view == ((ActivityAccumulatedSpendNViewImpl) clickView).freeGiftBoxView
                        && mTabInfo.freeGroupData != null) {
                    GiftPkgChainInfo chain = new GiftPkgChainInfo();
                    chain.groupId = mTabInfo.freeGroupData.getGroupId();
                    chain.name = mTabInfo.freeGroupData.getName();
                    chain.giftPkgInfos = new ArrayList<>();
                    chain.giftPkgInfos.add(mTabInfo.freeGroupData.giftPkgInfos.get(0));
                    buy(chain, 0, 0);
                }
            }

            @Override
            public void onClick(Object clickView, android.view.View view, int pos, int type) {
                ActivityTabInfo tab = (ActivityTabInfo) mTabInfo;
                if (type == 1 && tab.activityTasks != null) {
                    ActivityTask task = tab.activityTasks.get(pos);
                    GiftPkgChainInfo chain = task.toGiftPkgChainInfo();
                    startBuy(new PayParams().windowInfo(tab).chainInfo(chain).chainIndex(pos).giftPkgInfo(chain.giftPkgInfos.get(0))
                            .giftPkgIndex(0).activityTaskIndex(pos).activityTask(tab.activityTasks).actionFrom(actionFrom));
                } else if (type == 0) {
                    BiUtil.get().gotoToPay(tab, actionFrom);
                    new KGHelper().gotoPay();
                }
            }
        });

        ImageView close = new ImageView(getContext());
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").into(close);
        close.setOnClickListener(v -> closeCurrentWindow());
        int size = KGGiftStore.realSize(60);
        LayoutParams closeLp = new LayoutParams(size, size);
        closeLp.addRule(ALIGN_TOP, page.getId());
        closeLp.addRule(ALIGN_RIGHT, page.getId());
        addView(close, closeLp);
    }

    private void buy(GiftPkgChainInfo chain, int chainIndex, int pkgIndex) {
        GiftPkgInfo pkg = chain.giftPkgInfos.get(pkgIndex);
        startBuy(new PayParams().windowInfo(mTabInfo).chainInfo(chain).chainIndex(chainIndex).giftPkgInfo(pkg).giftPkgIndex(pkgIndex).actionFrom(actionFrom));
    }

    /** Takes the refreshed data of the same tab; the popup closes when the tab is gone. */
    @Override
    public void updateData() {
        for (TabInfo tab : KGGiftStore.get().getConfig().tabInfos()) {
            if (tab instanceof ActivityTabInfo && tab.windowId.equals(mTabInfo.windowId)) {
                mTabInfo = tab;
                page.updateData((ActivityTabInfo) tab);
                return;
            }
        }
        closeCurrentWindow();
    }

    @Override
    public void updateUI() {
        hideLoading();
        page.updateUI();
    }

    @Override
    public void notifyUIDataChanged() {
        page.updateUI();
    }

    @Override
    public void loadErrorView() {
        hideLoading();
        IToast.show(getContext(), UIUtil.getString(getContext(), R.string.kg_gift_store__conn_failed_please_try_again),
                UIUtil.getDrawableId(KGTools.getActivity(), "sdk__toast_bg"));
    }

    @Override
    public boolean isActivityView() {
        return true;
    }
}
