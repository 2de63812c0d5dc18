/*
 * Builds and drives a fixed-size promotional panel for a buy-N-send-M gift package, made of
 * absolutely sized child views scaled through realSizeSelf. initView assembles the view tree.
 * onAttached fills it from the ActivityTabInfo in mTabInfo and starts a countdown that reposts
 * itself every second until the view is detached. All displayed data comes from the first package
 * chain and the package at its curGiftPkgIndex. The arrow clicks move that index and rebuild the
 * item list and labels, while a price-button click passes the index to the registered listener.
 * The views and adapter created in initView must exist before updateData, updateUI,
 * handleTimeAndCount or onClick run, because all of them dereference those views and the adapter.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.ActivityTabInfo;
import com.lorlabex.giftstore.data.BaseImgSource;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.ActivitySingleGiftPkgPropAdapter;
import com.lorlabex.giftstore.impl.diveder.RecyclerViewDivider;
import com.lorlabex.giftstore.utils.GiftImgLoader;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.giftstore.utils.Util;
import com.lorlabex.giftstore.views.KGActivityView;
import com.lorlabex.giftstore.views.StrokeTextView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.Set;

public class ActivitySingleBuyNSendMViewImpl extends KGActivityView implements View.OnClickListener {
    /**
     * Keys passed to mTabInfo.getImgSourceByKey to look up images. Within this class, only
     * BACKGROUND and SMALL_LABEL are actually looked up.
     */
    public static final String BACKGROUND = "background";
    public static final String SMALL_LABEL = "small_label";
    public static final String TIME_HOURGLASS = "time_hourglass";

    public static final String FREE_TXT_RECEIVE_BG = "free_txt_receive_bg";
    public static final String ITEM_BG = "item_bg";
    public static final String BUTTON_BG = "button_bg";
    public static final String BUTTON_LEFT = "button_left";
    public static final String BUTTON_RIGHT = "button_right";


    private ImageView iv_red_cross, iv_label_icon, mIvHourglass;
    private TextView tv_free, tv_time, tipTv, tvCount, tv_label;
    private TextView tv_original_price, tv_current_price;
    /**
     * Reusable text buffer for the countdown. handleTimeAndCount clears it with setLength(0) on
     * every tick before refilling it.
     */
    private StringBuilder timeAndCount;
    private StrokeTextView mTvTitle, mTvGold, mSlogan;
    private RelativeLayout mMainLayout;
    private ActivitySingleGiftPkgPropAdapter mPropsAdapter;
    /**
     * Public so code outside the class can reach the arrows and the price button; onClick tells
     * these views apart by reference.
     */
    public ImageView mIvLeftArrow, mIvRightArrow;
    public RelativeLayout rl_price_parent;

    /**
     * Uses a scale of 1.0, so realSizeSelf sizes follow the design units without extra scaling.
     */
    public ActivitySingleBuyNSendMViewImpl(ActivityTabInfo tabInfo, String actionFrom, int parentType) {
        this(tabInfo, actionFrom, parentType, 1.0f);
    }

    /**
     * The generated id lets the panel serve as a RelativeLayout anchor. Like every field
     * initializer, timeAndCount is only assigned after super returns.
     */
    public ActivitySingleBuyNSendMViewImpl(ActivityTabInfo tabInfo, String actionFrom, int parentType, float scale) {
        super(tabInfo, actionFrom, parentType, scale);
        setId(VTools.getId());
        timeAndCount = new StringBuilder();
    }

    @Override
    public String getActivityType() {
        // Fixed identifier for this panel type.
        return "single_buy_n_send_m";
    }


    @Override
    protected void initView(int parentType) {
        // Sizes are design units converted to pixels by realSizeSelf. The outer view is 6 units
        // taller than mMainLayout, which is bottom-aligned, leaving a strip at the top where the
        // label icon is attached directly to this view.
        int width = realSizeSelf(950);
        int height = realSizeSelf(576);
        int rv_margin_top = realSizeSelf(6);
        setLayoutParams(new RelativeLayout.LayoutParams(width, height + rv_margin_top));

        BaseImgSource baseImgSrc = KGGiftStore.get().getConfig().baseImgSrc;


        LayoutParams params;

        // Turning off child clipping lets children such as the title's stroke and shadow draw past
        // the layout's bounds.
        mMainLayout = new RelativeLayout(getContext());
        mMainLayout.setClipChildren(false);
        mMainLayout.setId(VTools.getId());
        params = new LayoutParams(width, height);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(mMainLayout, params);

        // This font is loaded from the assets for the gold and price texts. The title and slogan
        // use the shared font from TypefaceManager instead.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");

        mTvTitle = new StrokeTextView(getContext());
        mTvTitle.setId(VTools.getId());
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setKGTypeface(TypefaceManager.getCalistBFont());
        mTvTitle.setTextColor(Color.parseColor("#FFFCE7"));
        mTvTitle.setStroke(Color.parseColor("#c77808"), realSizeFSelf(2));
        mTvTitle.setKgShadowLayer(0.5f, realSizeFSelf(2), realSizeFSelf(2), Color.parseColor("#c77808"));

        params = new LayoutParams(realSizeSelf(800), realSizeSelf(50));
        params.topMargin = realSizeSelf(40);
        params.addRule(CENTER_HORIZONTAL);
        mMainLayout.addView(mTvTitle, params);

        // params still holds the title's layout, so the vertical gradient runs exactly over the
        // title's 50-unit height, from the lighter to the warmer cream colour.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, params.height, Color.parseColor("#FFFCE7"), Color.parseColor("#FFF3C9"), Shader.TileMode.CLAMP);
        mTvTitle.setKgShader(linearGradient);

        mSlogan = new StrokeTextView(getContext());
        mSlogan.setGravity(Gravity.CENTER);
        mSlogan.setKGTypeface(TypefaceManager.getCalistBFont());
        mSlogan.setTextColor(Color.parseColor("#1B100B"));
        mSlogan.setStroke(Color.parseColor("#c77808"), realSizeFSelf(2));
        mSlogan.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(36));
        // The width is read from the title's params before params is replaced, so the slogan gets
        // the same 800-unit width as the title.
        params = new LayoutParams(params.width, realSizeFSelf(40));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(BELOW, mTvTitle.getId());
        params.topMargin = realSizeSelf(8);
        mMainLayout.addView(mSlogan, params);


        mTvGold = new StrokeTextView(getContext());
        mTvGold.setId(VTools.getId());
        mTvGold.setKGTypeface(typeface);
        mTvGold.setGravity(Gravity.CENTER);
        mTvGold.setTextColor(Color.parseColor("#FFF4D5"));
        mTvGold.setStroke(Color.parseColor("#c77808"), realSizeFSelf(2));
        params = new LayoutParams(realSizeSelf(500), realSizeSelf(40));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        // The gold line is placed 290 units from the top of mMainLayout instead of being chained
        // below the slogan. The item list is then positioned below it.
        params.topMargin = realSizeSelf(290);
        mMainLayout.addView(mTvGold, params);

        // Vertical padding centres the 70-unit items in the 93-unit list, for example (93 - 70) /
        // 2 = 11 at unit scale. Integer division drops the odd pixel, so 70 + 2 × 11 = 92.
        int item_wh = realSizeSelf(70);
        int padding = realSizeSelf(15);
        int rv_wh = realSizeSelf(520);
        int rv_height = realSizeSelf(93);
        int margin = (rv_height - item_wh) / 2;
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setId(VTools.getId());
        recyclerView.setBackgroundColor(Color.BLUE);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the notifyDataSetChanged call on a page change swaps the items
        // without animating them.
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setPadding(padding, margin, padding, margin);
        params = new LayoutParams(rv_wh, rv_height);
        params.addRule(BELOW, mTvGold.getId());
        params.addRule(CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(8);
        mMainLayout.addView(recyclerView, params);
        recyclerView.addItemDecoration(new RecyclerViewDivider(realSizeSelf(20)));
        recyclerView.setAdapter(mPropsAdapter = new ActivitySingleGiftPkgPropAdapter(item_wh, item_wh, scale, false));
        mPropsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View itemView, int position) {
                // Anchors the detail popup at the right edge of the tapped item in window
                // coordinates. The item is looked up by adapter position in the package at the
                // current curGiftPkgIndex, which matches the list only while updateData and
                // onClick keep the adapter in step with that index.
                ViewGroup contentView = KGTools.getActivityContentView(KGTools.getActivity());
                int[] location = new int[2];
                itemView.getLocationInWindow(location);
                location[0] += itemView.getWidth();
                GiftPkgChainInfo chainInfo = mTabInfo.giftPkgChainInfos.get(0);
                GiftPkgInfo gpInfo = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);
                Util.showPropDetailsView(contentView, location, gpInfo.giftPkgItemInfos.get(position));
            }
        });

        // The stretch band is the one-pixel strip just left of and above centre: for a 40-pixel
        // image, divX gives {19, 20}.
        ImgLoader.load("android_asset://kg-gift-store/sdk__item_bg.png").asDrawable()
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        return new int[]{w / 2 - 1, w / 2};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        return new int[]{h / 2 - 1, h / 2};
                    }
                }).into(recyclerView);


        tipTv = new TextView(getContext());
        tipTv.setId(VTools.getId());
        tipTv.setGravity(Gravity.CENTER);
        tipTv.setTextColor(Color.rgb(250, 241, 212));
        tipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20));
        params = new LayoutParams(rv_wh, realSizeSelf(26));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(BELOW, recyclerView.getId());
        params.topMargin = realSizeSelf(5);
        mMainLayout.addView(tipTv, params);

        // Row 390 units wide: two 40-unit arrows pinned to its edges and a 217-unit price button
        // in the centre, leaving (390 − 217) / 2 − 40 = 46.5 units of gap on each side.
        RelativeLayout priceRow = new RelativeLayout(getContext());
        priceRow.setId(VTools.getId());
        params = new LayoutParams(realSizeSelf(390), realSizeSelf(56));
        params.addRule(BELOW, tipTv.getId());
        params.addRule(CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(5);
        mMainLayout.addView(priceRow, params);

        int arr_margin = realSizeSelf(10);
        int arr_wh = realSizeSelf(40);
        mIvLeftArrow = new ImageView(getContext());
        mIvLeftArrow.setId(VTools.getId());
        mIvLeftArrow.setScaleType(ScaleType.FIT_XY);
        params = new LayoutParams(arr_wh, arr_wh);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        priceRow.addView(mIvLeftArrow, params);
        mIvLeftArrow.setOnClickListener(this);

        mIvRightArrow = new ImageView(getContext());
        mIvRightArrow.setId(VTools.getId());
        mIvRightArrow.setScaleType(ScaleType.FIT_XY);
        params = new LayoutParams(arr_wh, arr_wh);
        params.addRule(CENTER_VERTICAL);
        params.addRule(ALIGN_PARENT_RIGHT);
        priceRow.addView(mIvRightArrow, params);
        mIvRightArrow.setOnClickListener(this);

        rl_price_parent = new RelativeLayout(getContext());
        rl_price_parent.setId(VTools.getId());
        params = new LayoutParams(realSizeSelf(217), realSizeSelf(56));
        params.addRule(CENTER_IN_PARENT);
        priceRow.addView(rl_price_parent, params);
        // A tap on the price button goes through onClick to mOnActivityViewClickListener.
        rl_price_parent.setOnClickListener(this);

        // The button image is requested at the button's own 217×56-unit size. The same bundled
        // asset serves as both placeholder and error image.
        GiftImgLoader.load(baseImgSrc.single_group_sales_button_bg()).asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(params.width, params.height)
                .into(rl_price_parent);

        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26));
        tv_original_price.setTextColor(Color.rgb(253, 246, 229));
        tv_original_price.setTypeface(typeface);
        tv_original_price.setPadding(arr_margin, 0, arr_margin, 0);
        // The original price takes the left half of the price button, for example 217 / 2 = 108
        // pixels at unit scale. The current price later copies this size and is aligned right, so
        // the two prices share the button evenly.
        params = new LayoutParams(params.width / 2, realSizeSelf(42));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        rl_price_parent.addView(tv_original_price, params);

        int leftMargin = realSizeSelf(8);
        iv_red_cross = new ImageView(getContext());
        // The red-cross overlay sits over the original price as a strike-through. It is inset 8
        // units on the left and is 16 units narrower, for example 108 − 16 = 92 pixels at unit
        // scale.
        params = new LayoutParams(params.width - leftMargin * 2, params.height);
        params.addRule(ALIGN_LEFT, tv_original_price.getId());
        params.addRule(ALIGN_TOP, tv_original_price.getId());
        params.leftMargin = leftMargin;
        rl_price_parent.addView(iv_red_cross, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png")
                .size(params.width, params.height).into(iv_red_cross);

        tv_current_price = new TextView(getContext());
        tv_current_price.setSingleLine();
        tv_current_price.setGravity(Gravity.CENTER);
        tv_current_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26));
        tv_current_price.setTextColor(Color.rgb(253, 246, 229));
        tv_current_price.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_current_price.setTypeface(typeface);
        params = new LayoutParams(tv_original_price.getLayoutParams().width, tv_original_price.getLayoutParams().height);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        rl_price_parent.addView(tv_current_price, params);

        // Shown alone in the centre of the price button when the package is free; updateUI hides
        // both prices in that case.
        tv_free = new TextView(getContext());
        tv_free.setSingleLine();
        tv_free.setGravity(Gravity.CENTER);
        tv_free.setTextColor(Color.rgb(253, 246, 229));
        tv_free.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new LayoutParams(realSizeSelf(305), realSizeSelf(42));
        params.addRule(CENTER_IN_PARENT);
        rl_price_parent.addView(tv_free, params);


        tvCount = new TextView(getContext());
        tvCount.setSingleLine();
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextColor(Color.parseColor("#C0B08E"));
        params = new LayoutParams(rv_wh, realSizeSelf(26));
        params.addRule(BELOW, priceRow.getId());
        params.addRule(CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(5);
        mMainLayout.addView(tvCount, params);

        // Timer box in the top-right corner. The hourglass is a square as tall as the box (34
        // units).
        RelativeLayout rl_time = new RelativeLayout(getContext());
        params = new LayoutParams(realSizeSelf(180), realSizeSelf(34));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.rightMargin = realSizeSelf(37);
        params.topMargin = realSizeSelf(15);
        mMainLayout.addView(rl_time, params);

        mIvHourglass = new ImageView(getContext());
        mIvHourglass.setId(VTools.getId());
        params = new LayoutParams(params.height, params.height);
        params.addRule(ALIGN_PARENT_LEFT);
        rl_time.addView(mIvHourglass, params);

        GiftImgLoader.load(baseImgSrc.single_group_sales_time_hourglass()).placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png").size(params.width, params.height).into(mIvHourglass);


        tv_time = new TextView(getContext());
        tv_time.setId(VTools.getId());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_time.setTextColor(Color.parseColor("#78c83c"));
        // params still refers to the hourglass here, so the left padding equals the icon's width.
        // The text therefore starts after the icon, while the view and its stretched background
        // cover the whole box.
        tv_time.setPadding(params.width, 0, 0, 0);
        params = new LayoutParams(rl_time.getLayoutParams().width, realSizeSelf(34));
        params.addRule(ALIGN_LEFT, mIvHourglass.getId());
        rl_time.addView(tv_time, params);

        // This stretch band starts at the centre pixel rather than one before it: for a 40-pixel
        // image, divX gives {20, 21}.
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        return new int[]{w / 2, w / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        return new int[]{h / 2, h / 2 + 1};
                    }
                }).asDrawable().into(tv_time);

        // The label icon is added to this outer view, not to mMainLayout, so it sits in the
        // top-left corner above the main layout's top edge.
        iv_label_icon = new ImageView(getContext());
        iv_label_icon.setId(VTools.getId());
        iv_label_icon.setScaleType(ScaleType.FIT_XY);
        params = new LayoutParams(realSizeSelf(68), realSizeSelf(68));
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(iv_label_icon, params);

        GiftImgLoader.load(mTabInfo.getImgSourceByKey(SMALL_LABEL)).into(iv_label_icon);

        tv_label = new TextView(getContext());
        tv_label.setGravity(Gravity.CENTER);
        tv_label.setTextColor(Color.rgb(255, 255, 54));
        tv_label.setSingleLine();
        tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_label.setTypeface(TypefaceManager.getCalistBFont());
        params = new LayoutParams(realSizeSelf(68), realSizeSelf(68));
        params.addRule(ALIGN_LEFT, iv_label_icon.getId());
        params.addRule(ALIGN_TOP, iv_label_icon.getId());
        mMainLayout.addView(tv_label, params);
    }

    /**
     * Each run refreshes the timer text and reposts itself on the UI handler 1000 ms later. The
     * chain stops at the first run after isDetached() becomes true, so it is started again by each
     * onAttached call.
     */
    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            handleTimeAndCount();
            if (!isDetached()) ThreadUtil.UIHandler().postDelayed(this, 1000);
        }
    };

    @Override
    protected void onAttached() {
        // updateData must come first so mTabInfo and the adapter hold the current package. The
        // countdown is then started and updateUI fills the remaining labels.
        updateData(mTabInfo);
        countdown.run();
        updateUI();
    }

    @Override
    public void updateData(ActivityTabInfo activityInfo) {
        // Stores the tab data and loads the item list of the package at curGiftPkgIndex in the
        // first chain. It requires at least one chain and a valid index. The index is kept on the
        // chain object, so a page chosen earlier survives a refresh with the same data.
        this.mTabInfo = activityInfo;
        GiftPkgChainInfo chainInfo = activityInfo.giftPkgChainInfos.get(0);
        GiftPkgInfo pkgInfo = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);
        mPropsAdapter.updateAllData(pkgInfo.giftPkgItemInfos);
        mPropsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateUI() {
        // Fills every label from mTabInfo. Before each autoFitText call, the label's text size is
        // reset to its design value, so repeated calls start from the same size whatever text was
        // fitted before.
        handleTimeAndCount();

        GiftImgLoader.load(mTabInfo.getImgSourceByKey(BACKGROUND))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__single_B_N_S_M_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__single_B_N_S_M_bg.png")
                .into(mMainLayout);

        mTvTitle.getPaint().setTextSize(realSizeFSelf(46));
        LayoutParams lp = (LayoutParams) mTvTitle.getLayoutParams();
        TvUtil.autoFitText(mTvTitle, mTabInfo.activityTitle, lp.width, lp.height);

        mSlogan.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(36));
        LayoutParams lpS = (LayoutParams) mSlogan.getLayoutParams();
        TvUtil.autoFitText(mSlogan, mTabInfo.activitySlogan, lpS.width, lpS.height);

        GiftPkgChainInfo chainInfo = mTabInfo.giftPkgChainInfos.get(0);
        GiftPkgInfo pkgInfo = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);

        // The gold line is shown only when pkgInfo.gold is non-empty and not "0". It is hidden
        // with INVISIBLE rather than GONE because the item list is laid out BELOW it, and
        // INVISIBLE keeps its space so the list stays in place.
        if (!"0".equals(pkgInfo.gold) && !TextUtils.isEmpty(pkgInfo.gold)) {
            CharSequence gold = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
            String target = Util.formatGold(pkgInfo.gold, gold + " +");

            LayoutParams goldLp = (LayoutParams) mTvGold.getLayoutParams();
            mTvGold.getPaint().setTextSize(realSizeFSelf(40));
            TvUtil.autoFitText(mTvGold, target, goldLp.width, goldLp.height);

            if (mTvGold.getVisibility() != VISIBLE) {
                mTvGold.setVisibility(VISIBLE);
            }
        } else {
            if (mTvGold.getVisibility() == VISIBLE) {
                mTvGold.setVisibility(INVISIBLE);
            }
        }

        String info = UIUtil.getString(KGTools.getActivity(), R.string.kg_gift_store__buy_m_more_get_n_extra);
        // In the localized template, {0} is replaced by the package's needTimes and {1} by
        // activityRule[1], so activityRule needs at least two entries.
        String tipText = StrUtil.format(info, new String[]{"{0}", "{1}"}, pkgInfo.needTimes, mTabInfo.activityRule[1]);
        tipTv.getPaint().setTextSize(realSizeFSelf(20));
        TvUtil.autoFitTextWithNoPadding(tipTv, tipText, tipTv.getLayoutParams().width, tipTv.getLayoutParams().height);

        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20));
        LayoutParams countLp = (LayoutParams) tvCount.getLayoutParams();
        TvUtil.autoFitText(tvCount, mTabInfo.activityDetail, countLp.width, countLp.height);


        // A free package shows only tv_free with the text from pkgInfo.free(). Otherwise both
        // prices and the strike-through cross are shown. GONE is safe here because no sibling is
        // positioned relative to these views.
        if (pkgInfo.isFree()) {

            tv_original_price.setVisibility(GONE);
            tv_current_price.setVisibility(GONE);
            iv_red_cross.setVisibility(GONE);
            iv_red_cross.setVisibility(GONE);

            tv_free.setVisibility(VISIBLE);
            tv_free.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(30));
            LayoutParams lpF = (LayoutParams) tv_free.getLayoutParams();
            TvUtil.autoFitText(tv_free, pkgInfo.free(), lpF.width, lpF.height);

        } else {
            tv_original_price.setVisibility(VISIBLE);
            tv_current_price.setVisibility(VISIBLE);
            iv_red_cross.setVisibility(VISIBLE);
            iv_red_cross.setVisibility(VISIBLE);

            tv_free.setVisibility(GONE);

            LayoutParams lpO = (LayoutParams) tv_original_price.getLayoutParams();
            tv_original_price.getPaint().setTextSize(realSizeFSelf(22));
            TvUtil.autoFitText(tv_original_price, pkgInfo.originalPrice(), lpO.width, lpO.height);

            LayoutParams lpC = (LayoutParams) tv_current_price.getLayoutParams();
            tv_current_price.getPaint().setTextSize(realSizeFSelf(22));
            TvUtil.autoFitText(tv_current_price, pkgInfo.price(), lpC.width, lpC.height);


        }

        // Arrows are evaluated last, after every label reflects the current package index.
        showArrowIfNeed(chainInfo);
    }

    /**
     * Sets arrow visibility from the current page. For example, with three packages, index 0 hides
     * only the left arrow, index 2 hides only the right, and index 1 shows both. A single package
     * hides both. Each arrow image is loaded only while the view still has no drawable.
     */
    private void showArrowIfNeed(GiftPkgChainInfo chainInfo) {
        if (chainInfo.isPageTurn == 0) {
            //不支持翻页
            mIvLeftArrow.setVisibility(GONE);
            mIvRightArrow.setVisibility(GONE);
            return;
        }
        if (chainInfo.curGiftPkgIndex == 0) {
            //首页
            mIvLeftArrow.setVisibility(GONE);
        } else {
            mIvLeftArrow.setVisibility(VISIBLE);
            if (mIvLeftArrow.getDrawable() == null) {
                GiftImgLoader.load(KGGiftStore.get().getConfig().baseImgSrc.single_group_sales_button_left())
                        .size(mIvLeftArrow.getLayoutParams().width, mIvLeftArrow.getLayoutParams().height)
                        .error("android_asset://kg-gift-store/sdk__left_arrow_1.png").into(mIvLeftArrow);
            }
        }

        if (chainInfo.curGiftPkgIndex == chainInfo.giftPkgInfos.size() - 1) {
            //尾页
            mIvRightArrow.setVisibility(GONE);
        } else {
            mIvRightArrow.setVisibility(VISIBLE);
            if (mIvRightArrow.getDrawable() == null) {
                GiftImgLoader.load(KGGiftStore.get().getConfig().baseImgSrc.single_group_sales_button_right())
                        .size(mIvRightArrow.getLayoutParams().width, mIvRightArrow.getLayoutParams().height)
                        .error("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(mIvRightArrow);
            }
        }
    }

    /**
     * Does nothing until mTabInfo is set. Remaining time is (endTime − syncServerTime()) / 1000 in
     * whole seconds, for example 90 500 ms left gives 90. The millisecond difference is divided
     * before the cast to int.
     */
    private void handleTimeAndCount() {
        ActivityTabInfo tabInfo = this.mTabInfo;
        if (tabInfo == null) { return; }
        timeAndCount.setLength(0);
        long serverTime = KGGiftStore.get().getConfig().syncServerTime();
        int seconds = (int) ((tabInfo.endTime - serverTime) / 1000);

        Util.appendCountdown(timeAndCount, seconds, Integer.MAX_VALUE, true);
        // appendCountdown can leave the buffer empty. An empty buffer hides both the hourglass and
        // the text, and non-empty text shows them again. The hourglass's visibility stands for
        // both views, so each change is applied only once.
        if (timeAndCount.length() == 0 && mIvHourglass.getVisibility() == VISIBLE) {
            //结束
            mIvHourglass.setVisibility(INVISIBLE);
            tv_time.setVisibility(INVISIBLE);
        } else if (timeAndCount.length() > 0 && mIvHourglass.getVisibility() != VISIBLE) {
            mIvHourglass.setVisibility(VISIBLE);
            tv_time.setVisibility(VISIBLE);
        }

        // The text is fitted on every tick, including when empty, so tv_time always holds the
        // latest value.
        LayoutParams lpT = (LayoutParams) tv_time.getLayoutParams();
        tv_time.getPaint().setTextSize(realSizeFSelf(22));
        TvUtil.autoFitText(tv_time, timeAndCount.toString(), lpT.width, lpT.height);
    }


    @Override
    public void onClick(View view) {
        // Arrow taps are bounds-checked, so they never move the index past either end. They change
        // curGiftPkgIndex on the shared chain object, reload the adapter and redraw through
        // updateUI, which runs handleTimeAndCount again after the direct call.
        GiftPkgChainInfo chainInfo = mTabInfo.giftPkgChainInfos.get(0);
        if (view == mIvLeftArrow) {
            if (chainInfo.curGiftPkgIndex > 0) {
                chainInfo.curGiftPkgIndex--;
                GiftPkgInfo pkgInfo = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);
                mPropsAdapter.updateAllData(pkgInfo.giftPkgItemInfos);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
        } else if (view == mIvRightArrow) {
            if (chainInfo.curGiftPkgIndex < chainInfo.giftPkgInfos.size() - 1) {
                chainInfo.curGiftPkgIndex++;
                GiftPkgInfo pkgInfo = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);
                mPropsAdapter.updateAllData(pkgInfo.giftPkgItemInfos);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
        } else if (view == rl_price_parent) {
            // Passes this view, the tapped view and the current package index to the listener when
            // one is set.
            if (mOnActivityViewClickListener != null)
                mOnActivityViewClickListener.onClick(this, view, chainInfo.curGiftPkgIndex);
        }
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        // Returns null instead of a set, so callers must handle null.
        return null;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        // Always 0; this panel has no scrolling list of its own to report positions for.
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {
        // Always 0, the same as findFirstVisibleItemPosition.
        return 0;
    }
}
