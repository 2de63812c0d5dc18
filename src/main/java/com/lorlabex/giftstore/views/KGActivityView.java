package com.lorlabex.giftstore.views;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.impl.views.ActivityAccumulatedSpendNViewImpl;
import com.lorlabex.giftstore.impl.views.ActivityBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleBuyNSendMViewImpl;
import com.lorlabex.giftstore.impl.views.ActivitySingleGiftPkgViewImpl;
import com.lorlabex.giftstore.utils.GiftImgLoader;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Set;

/**
 * The page of an activity tab inside the store (or a popup). The constructor keeps the tab and
 * scale, then builds the page through initView, so subclass fields must not have initializers.
 * Item clicks go to the OnItemClickListener, clicks on the page's own parts to the
 * OnActivityViewClickListener.
 */
public abstract class KGActivityView extends KGViewGroup {
    protected ActivityTabInfo mTabInfo;
    protected float scale;
    protected OnItemClickListener mOnItemClickListener;
    protected OnMaxItemPositionChangedListener mOnMaxItemPositionChangedListener;
    protected OnActivityViewClickListener mOnActivityViewClickListener;

    /**
     * The page for the tab's activity type. Buy-n-send-m and any type without a page of its own
     * get the buy-n-send-m page, a list of the tab's chains.
     */
    public static KGActivityView create(ActivityTabInfo tabInfo, String actionFrom, int parentType) {
        switch (tabInfo.activityType) {
            case "single_group_sales":
                return new ActivitySingleGiftPkgViewImpl(tabInfo, actionFrom, parentType);
            case "single_buy_n_send_m":
                return new ActivitySingleBuyNSendMViewImpl(tabInfo, actionFrom, parentType);
            case "accumulated_spend_n":
                return new ActivityAccumulatedSpendNViewImpl(tabInfo, actionFrom, parentType);
            default:
                return new ActivityBuyNSendMViewImpl(tabInfo, actionFrom, parentType);
        }
    }

    protected KGActivityView(ActivityTabInfo tabInfo, String actionFrom, int parentType, float scale) {
        super(KGTools.getActivity());
        setIsAddToWindowManager(false);
        this.mTabInfo = tabInfo;
        this.scale = scale;
        initView(parentType);
    }

    protected int realSizeSelf(float size) {
        return (int) (scale * KGGiftStore.realSize(size));
    }

    protected int realSizeFSelf(float size) {
        return (int) (scale * KGGiftStore.realSizeF(size));
    }

    /** Sizes the page, loads its background (else the asset given) and adds its title. */
    protected TextView addFrameAndTitle(String defaultBackground, int titleGravity, LayoutParams titleLp) {
        setLayoutParams(new LayoutParams(realSizeSelf(950), realSizeSelf(576)));
        GiftImgLoader.load(mTabInfo.big_background()).error(defaultBackground).into(this);
        TextView title = new TextView(getContext());
        title.setId(VTools.getId());
        title.setGravity(titleGravity);
        title.setTextColor(Color.rgb(255, 230, 155));
        title.setTypeface(TypefaceManager.getCalistBFont());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(30));
        addView(title, titleLp);
        return title;
    }

    protected abstract void initView(int parentType);

    public abstract String getActivityType();

    public abstract void updateData(ActivityTabInfo tabInfo);

    public abstract void updateUI();

    public abstract Set<Integer> findVisibleItemIndexSet();

    public abstract int findFirstVisibleItemPosition();

    public abstract int findLastVisibleItemPosition();

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnMaxItemPositionChangedListener(OnMaxItemPositionChangedListener listener) {
        mOnMaxItemPositionChangedListener = listener;
    }

    public void setOnActivityViewClickListener(OnActivityViewClickListener listener) {
        mOnActivityViewClickListener = listener;
    }

    public interface OnMaxItemPositionChangedListener {
        void onMaxItemPositionChanged(int pos);
    }

    public interface OnActivityViewClickListener {
        void onClick(View clickView, View view, int pos);

        void onClick(Object clickView, View view, int pos, int type);
    }
}
