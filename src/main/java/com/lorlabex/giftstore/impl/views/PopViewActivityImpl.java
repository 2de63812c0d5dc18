/*
 * Shows an activity tab's page as a centred popup over a semi-transparent cover, created with
 * KGActivityView.create and parent type 1. initView sends the page's item taps and view clicks to
 * the KGGiftStoreViewImpl handlers, along with this popup, the tab and actionFrom. updateData
 * looks the tab up again in the config by windowId, and updateUI hides the loading state before
 * redrawing the page.
 */
package com.lorlabex.giftstore.impl.views;

import android.widget.ImageView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.ActivityBuyNSendMGiftPkgHolder;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.IToast;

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
        // The popup takes its size from the layout params the page already carries, so create must
        // have set them before this line runs.
        LayoutParams lp = new LayoutParams(page.getLayoutParams().width, page.getLayoutParams().height);
        lp.addRule(CENTER_IN_PARENT);
        // An existing id is kept; the page needs one either way, because the close button is
        // aligned to it.
        page.setId(page.getId() == NO_ID ? generateViewId() : page.getId());
        addView(page, lp);
        page.setOnItemClickListener((holder, view, pos) -> {
            // Only taps from ActivityBuyNSendMGiftPkgHolder are handled; taps from any other
            // holder are ignored.
            if (holder instanceof ActivityBuyNSendMGiftPkgHolder) {
                KGGiftStoreViewImpl.handleActivityGiftPkgItemEvent(this, (ActivityTabInfo) mTabInfo, actionFrom, (ActivityBuyNSendMGiftPkgHolder) holder, view, pos);
            }
        });
        page.setOnActivityViewClickListener(new KGActivityView.OnActivityViewClickListener() {
            @Override
            public void onClick(android.view.View clickView, android.view.View view, int pos) {
                KGGiftStoreViewImpl.onActivityViewClick(PopViewActivityImpl.this, (ActivityTabInfo) mTabInfo, actionFrom, clickView, view, pos);
            }

            @Override
            public void onClick(Object clickView, android.view.View view, int pos, int type) {
                // Four-argument clicks are handled only when they come from the accumulated-spend
                // page; any others are dropped.
                if (clickView instanceof ActivityAccumulatedSpendNViewImpl) {
                    KGGiftStoreViewImpl.handleAccumulatedGiftPkgEvent(PopViewActivityImpl.this, (ActivityTabInfo) mTabInfo, actionFrom,
                            (ActivityAccumulatedSpendNViewImpl) clickView, view, pos, type);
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

    /** Takes the refreshed data of the same tab; the popup closes when the tab is gone. */
    @Override
    public void updateData() {
        for (TabInfo tab : KGGiftStore.get().getConfig().tabInfos()) {
            // Matching is by windowId, and the first activity tab that matches wins; the page gets
            // the new data, but it is not redrawn until updateUI runs.
            if (tab instanceof ActivityTabInfo && tab.windowId.equals(mTabInfo.windowId)) {
                mTabInfo = tab;
                page.updateData((ActivityTabInfo) tab);
                return;
            }
        }
        // This runs only when no activity tab in the config has this popup's windowId.
        closeCurrentWindow();
    }

    @Override
    public void updateUI() {
        hideLoading();
        page.updateUI();
    }

    @Override
    public void notifyUIDataChanged() {
        // Unlike updateUI, this leaves the loading state as it is.
        page.updateUI();
    }

    @Override
    public void loadErrorView() {
        // On a load error the popup stays open and only shows a toast.
        hideLoading();
        IToast.show(getContext(), UIUtil.getString(getContext(), R.string.kg_gift_store__conn_failed_please_try_again),
                UIUtil.getDrawableId(KGTools.getActivity(), "sdk__toast_bg"));
    }

    @Override
    public boolean isActivityView() {
        return true;
    }
}
