/*
 * Shows one gift package from a tab's first package chain inside a fixed-size scaled panel. It has
 * a title, a gold line, a horizontal list of the package's items, a discount badge, a price
 * button, an optional purchase-count hint and a countdown to the tab's end time. initView builds
 * the view tree once. onAttached then loads the current package's items into the adapter, starts a
 * one-second countdown loop and fills every label. The chain's curGiftPkgIndex is the shared state
 * that selects the package; the arrow buttons change it, and the refresh and item-click code all
 * read it. Clicks on other views registered here, such as the price button, go to
 * mOnActivityViewClickListener along with that index.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.lorlabex.giftstore.views.KGTextView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.Set;

/**
 * Reads and writes only giftPkgChainInfos.get(0) of the tab; the package shown is always
 * giftPkgInfos.get(curGiftPkgIndex) of that chain.
 */
public class ActivitySingleGiftPkgViewImpl extends KGActivityView implements View.OnClickListener {
    private KGTextView mTvTitle;
    private KGTextView mTvGold;
    private GifImageView mIvBigBanner;
    public ImageView     mIvLeftArrow;
    public ImageView     mIvRightArrow;
    public RelativeLayout rl_price_parent;
    private TextView     tv_original_price;
    private TextView     tv_current_price;
    private TextView     tv_free;
    private ImageView    iv_red_cross;
    private KGTextView   tv_discount;
    private TextView     tvCount;
    private ImageView    mIvHourglass;
    private TextView     tv_time;
    private RelativeLayout mMainLayout;
    private StringBuilder  timeAndCount;
    /**
     * Refreshes the remaining-time text, then posts itself again on the main handler one second
     * later. The loop stops rescheduling as soon as isDetached() reports true on a tick.
     * onAttached starts it by calling run() directly, so the first refresh is immediate.
     */
    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            handleTimeAndCount();

            if (!isDetached()) {
                ThreadPools.getInstance()
                        .getMainHandler().postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Holds the item list of the package currently selected; updateData and the arrow branches of
     * onClick replace its data and call notifyDataSetChanged.
     */
    private ActivitySingleGiftPkgPropAdapter mPropsAdapter;

    /**
     * Same as the four-argument constructor with scale 1f.
     */
    public ActivitySingleGiftPkgViewImpl(ActivityTabInfo tabInfo, String actionFrom, int parentType) {
        // Delegates with scale 1f, so the realSizeSelf conversions use the base scale.
        this(tabInfo, actionFrom, parentType, 1f);
    }

    public ActivitySingleGiftPkgViewImpl(ActivityTabInfo tabInfo, String actionFrom, int parentType, float scale) {
        super(tabInfo, actionFrom, parentType, scale);

        // A generated id lets sibling RelativeLayout rules refer to this view.
        setId(VTools.getId());
        // The builder is reused on every countdown tick so a new one is not allocated each second.
        this.timeAndCount = new StringBuilder();
    }

    @Override
    protected void initView(int parentType) {
        // All sizes are design units passed through realSizeSelf, so the whole panel follows the
        // scale given to the constructor; the panel is 950 by 566 units.
        int width       = realSizeSelf(950f);
        int height      = realSizeSelf(566f);
        int imgRealSize = realSizeSelf(40f);
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // Turning off clipping lets children drawn beyond their parent's bounds stay visible.
        setClipChildren(false);
        BaseImgSource baseImgSource = KGGiftStore.get().getConfig().baseImgSrc;

        // 主布局
        mMainLayout = new RelativeLayout(getContext());
        mMainLayout.setClipChildren(false);
        mMainLayout.setId(VTools.getId());

        // One params object is used for both full-size layers, so the frame and the main layout
        // overlap exactly and are centred. mMainLayout is added second, so it draws above the
        // frame.
        LayoutParams rl_lp = new LayoutParams(width, height);
        rl_lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        FrameLayout frameLayout = new FrameLayout(getContext());
        // The tab's background image goes into the frame. The bundled asset fills it while loading
        // and if loading fails, so the panel never shows without a backdrop.
        GiftImgLoader.load(mTabInfo.big_background())
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .size(rl_lp.width, rl_lp.height)
                .into(frameLayout);

        addView(frameLayout, rl_lp);
        addView(mMainLayout, rl_lp);

        // 大图
        mIvBigBanner = new GifImageView(getContext());
        mIvBigBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        mIvBigBanner.setId(VTools.getId());

        // Banner is pinned to the frame's bottom-right corner with a 5-unit inset.
        FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(realSizeSelf(695f), realSizeSelf(628f));
        fl_lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        fl_lp.rightMargin = realSizeSelf(5f);
        fl_lp.bottomMargin = realSizeSelf(5f);
        frameLayout.addView(mIvBigBanner, fl_lp);

        Typeface calist_b    = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
        Typeface calist = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALIST.TTF");

        // 标题
        mTvTitle = new KGTextView(getContext());
        mTvTitle.setId(VTools.getId());
        mTvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mTvTitle.setTypeface(TypefaceManager.getCalistBFont());
        mTvTitle.setTextColor(Color.parseColor("#FFF18F"));
        // Text shadow uses the store's shared shadow colour with a 2-unit offset.
        mTvTitle.setKgShadowLayer(0.5f, realSizeFSelf(2f), realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);

        rl_lp = new LayoutParams(realSizeSelf(500f), realSizeSelf(114f));
        rl_lp.leftMargin = realSizeSelf(37f);
        rl_lp.topMargin = realSizeSelf(70f);
        mMainLayout.addView(mTvTitle, rl_lp);

        // The vertical gradient runs from y 0 to the title box height (114 units). Text at the top
        // is the light colour and text at the bottom is the darker one; anything past the box
        // height keeps the end colour.
        LinearGradient lg = new LinearGradient(0, 0f, 0f, rl_lp.height, Color.parseColor("#FFF18F"), Color.parseColor("#D59121"), Shader.TileMode.CLAMP);
        mTvTitle.setKgShader(lg);

        // 金币
        mTvGold = new KGTextView(getContext());
        mTvGold.setId(VTools.getId());
        mTvGold.setSingleLine();
        mTvGold.setTypeface(calist_b);
        mTvGold.setGravity(Gravity.CENTER);
        mTvGold.setTextColor(Color.parseColor("#FCF1D1"));
        mTvGold.setKgShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // Gold line sits 25 units below the title, left-aligned with it at 37 units.
        rl_lp = new LayoutParams(realSizeSelf(500F), realSizeSelf(45F));
        rl_lp.addRule(RelativeLayout.BELOW, mTvTitle.getId());
        rl_lp.leftMargin = realSizeSelf(37f);
        rl_lp.topMargin = realSizeSelf(25f);
        mMainLayout.addView(mTvGold, rl_lp);

        // 道具
        int recPropRealWidth  = realSizeSelf(83f);
        int recPropRealHeight = recPropRealWidth;
        int listPadding       = realSizeSelf(15f);
        int listWidth = realSizeSelf(428f);
        int listHeight = realSizeSelf(110f);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.parseColor("#59000000"));
        recyclerView.setId(VTools.getId());
        // A fixed size and no item animator keep full-list refreshes from notifyDataSetChanged
        // cheap and without fade effects.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setPadding(listPadding, listPadding, listPadding, listPadding);
        rl_lp = new LayoutParams(listWidth, listHeight);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl_lp.leftMargin = realSizeSelf(37f);
        rl_lp.topMargin = realSizeSelf(304f);
        mMainLayout.addView(recyclerView, rl_lp);

        // 分割线
        recyclerView.addItemDecoration(new RecyclerViewDivider(realSizeSelf(12f)));

        // 设置适配器
        recyclerView.setAdapter(mPropsAdapter = new ActivitySingleGiftPkgPropAdapter(recPropRealWidth, recPropRealHeight));
        // The detail popup is anchored at the tapped item's right edge in window coordinates. The
        // item is looked up by adapter position in the currently selected package, so the adapter
        // data must match curGiftPkgIndex.
        mPropsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View itemView, int position) {
                ViewGroup activityViewGroup = KGTools.getActivityContentView(KGTools.getActivity());
                int[] location = new int[2];
                itemView.getLocationInWindow(location);
                location[0] += itemView.getWidth();
                GiftPkgChainInfo giftPkgChainInfo = mTabInfo.giftPkgChainInfos.get(0);
                GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
                Util.showPropDetailsView(activityViewGroup, location, giftPkgInfo.giftPkgItemInfos.get(position));
            }
        });

        ImageView iv_disc_bg = new ImageView(getContext());
        iv_disc_bg.setId(VTools.getId());
        iv_disc_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 103-unit square badge starts at the list's top-right corner. The negative 40-unit
        // margins pull it left and up so it overlaps that corner.
        rl_lp = new LayoutParams(realSizeSelf(103f), realSizeSelf(103f));
        rl_lp.addRule(RelativeLayout.ALIGN_TOP, recyclerView.getId());
        rl_lp.addRule(RelativeLayout.RIGHT_OF, recyclerView.getId());
        rl_lp.leftMargin = -realSizeSelf(40f);
        rl_lp.topMargin = -realSizeSelf(40f);
        mMainLayout.addView(iv_disc_bg, rl_lp);

        GiftImgLoader.load(baseImgSource.single_group_sales_discount_background())
                .size(rl_lp.width, rl_lp.height)
                .into(iv_disc_bg);

        // 打折信息
        int discountPadding = realSizeSelf(10f);
        tv_discount = new KGTextView(getContext());
        tv_discount.setId(VTools.getId());
        tv_discount.setPadding(discountPadding, discountPadding, discountPadding, discountPadding);
        tv_discount.setGravity(Gravity.CENTER);
        tv_discount.setSingleLine();
        // Text is tilted 20 degrees counter-clockwise to match the badge.
        tv_discount.setRotation(-20);
        tv_discount.setTypeface(calist_b);
        tv_discount.setTextColor(Color.parseColor("#fff7de"));
        tv_discount.setKgShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // The label copies the badge's size and aligns to its left and top, so it sits exactly on
        // the badge image.
        rl_lp = new LayoutParams(iv_disc_bg.getLayoutParams().width, iv_disc_bg.getLayoutParams().height);
        rl_lp.addRule(RelativeLayout.ALIGN_LEFT, iv_disc_bg.getId());
        rl_lp.addRule(RelativeLayout.ALIGN_TOP, iv_disc_bg.getId());
        mMainLayout.addView(tv_discount, rl_lp);

        // With stops 0 and 0.3 the text blends from pale yellow to orange over the first 30% of
        // the gradient height. That height is the badge height minus one padding. Below that point
        // the text is solid orange because of CLAMP.
        int[] discountColor = {Color.rgb(255, 255, 162), Color.rgb(255, 185, 110)};
        float[] stops = {0.0f, 0.3f};
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, tv_discount.getLayoutParams().height - discountPadding, discountColor, stops, Shader.TileMode.CLAMP);
        tv_discount.setKgShader(linearGradient);

        RelativeLayout rl_content_layout = new RelativeLayout(getContext());
        rl_content_layout.setId(VTools.getId());
        // Row under the list that holds the two arrows with the price button between them.
        rl_lp = new LayoutParams(realSizeSelf(420f), realSizeSelf(56f));
        rl_lp.addRule(RelativeLayout.BELOW, recyclerView.getId());
        rl_lp.topMargin = realSizeSelf(38f);
        rl_lp.leftMargin = realSizeSelf(37f);
        mMainLayout.addView(rl_content_layout, rl_lp);

        int pricePadding = realSizeSelf(10f);
        // 2边的←→按钮
        mIvLeftArrow = new ImageView(getContext());
        mIvLeftArrow.setId(VTools.getId());
        mIvLeftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        // Both arrows are 40-unit squares, vertically centred at the row's two ends. Their clicks
        // go to onClick, which pages between packages.
        rl_lp = new LayoutParams(imgRealSize, imgRealSize);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_content_layout.addView(mIvLeftArrow, rl_lp);
        mIvLeftArrow.setOnClickListener(this);

        mIvRightArrow = new ImageView(getContext());
        mIvRightArrow.setId(VTools.getId());
        mIvRightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        rl_lp = new LayoutParams(imgRealSize, imgRealSize);
        rl_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl_content_layout.addView(mIvRightArrow, rl_lp);
        mIvRightArrow.setOnClickListener(this);

        // 中间内容布局
        rl_price_parent = new RelativeLayout(getContext());
        rl_price_parent.setId(VTools.getId());
        // The 282-unit button is centred in the row. Its clicks fall through to the listener
        // branch of onClick.
        rl_lp = new LayoutParams(realSizeSelf(282f), realSizeSelf(56f));
        rl_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_content_layout.addView(rl_price_parent, rl_lp);
        rl_price_parent.setOnClickListener(this);

        GiftImgLoader.load(baseImgSource.single_group_sales_button_bg()).asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(rl_lp.width, rl_lp.height)
                .into(rl_price_parent);

        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26f));
        tv_original_price.setTextColor(Color.rgb(253, 246, 229));
        tv_original_price.setTypeface(calist_b);
        tv_original_price.setPadding(pricePadding, 0, pricePadding, 0);
        // rl_lp here is still the price button's params, so each price label gets half its width.
        // For example, 282 / 2 gives 141 units for the original price on the left.
        rl_lp = new LayoutParams(rl_lp.width / 2, realSizeSelf(42f));
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_original_price, rl_lp);

        // 红叉
        int crossInset = realSizeSelf(8f);
        iv_red_cross = new ImageView(getContext());
        // rl_lp is now the original price's params. With an 8-unit inset the cross is 141 - 16 =
        // 125 units wide and shifted 8 units right, so it spans the price text but not the label
        // edges.
        rl_lp = new LayoutParams((rl_lp.width - crossInset * 2), rl_lp.height);
        rl_lp.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        rl_lp.addRule(RelativeLayout.ALIGN_TOP, tv_original_price.getId());
        rl_lp.leftMargin = crossInset;
        rl_price_parent.addView(iv_red_cross, rl_lp);
        // 图片
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png")
                .size(rl_lp.width, rl_lp.height).into(iv_red_cross);

        tv_current_price = new TextView(getContext());
        tv_current_price.setSingleLine();
        tv_current_price.setGravity(Gravity.CENTER);
        tv_current_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26f));
        tv_current_price.setTextColor(Color.rgb(253, 246, 229));
        tv_current_price.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_current_price.setTypeface(calist_b);
        // Current price copies the original price's size and takes the right half of the button.
        rl_lp = new LayoutParams(tv_original_price.getLayoutParams().width, tv_original_price.getLayoutParams().height);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_current_price, rl_lp);

        // 免费
        tv_free = new TextView(getContext());
        tv_free.setSingleLine();
        tv_free.setGravity(Gravity.CENTER);
        tv_free.setTextColor(Color.rgb(253, 246, 229));
        tv_free.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // The free label is centred and is the only price text shown when the package is free.
        rl_lp = new LayoutParams(realSizeSelf(305f), realSizeSelf(42f));
        rl_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_price_parent.addView(tv_free, rl_lp);

        // 描述
        tvCount = new TextView(getContext());
        tvCount.setSingleLine();
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextColor(Color.parseColor("#f2ce7f"));
        // Count hint spans the full width of the price row and sits 10 units below it.
        rl_lp = new LayoutParams(rl_content_layout.getLayoutParams().width, realSizeSelf(25f));
        rl_lp.addRule(RelativeLayout.BELOW, rl_content_layout.getId());
        rl_lp.addRule(RelativeLayout.ALIGN_LEFT, rl_content_layout.getId());
        rl_lp.topMargin = realSizeSelf(10f);
        mMainLayout.addView(tvCount, rl_lp);

        // 时间布局
        RelativeLayout time_rl_layout = new RelativeLayout(getContext());
        // Countdown row sits at the panel's top-left, above the title.
        rl_lp = new LayoutParams(realSizeSelf(180f), realSizeSelf(34f));
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl_lp.leftMargin = realSizeSelf(37f);
        rl_lp.topMargin = realSizeSelf(15f);
        mMainLayout.addView(time_rl_layout, rl_lp);
        // 沙漏
        mIvHourglass = new ImageView(getContext());
        mIvHourglass.setId(VTools.getId());
        // Hourglass is a square as tall as the row.
        rl_lp = new LayoutParams(time_rl_layout.getLayoutParams().height, time_rl_layout.getLayoutParams().height);
        rl_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        time_rl_layout.addView(mIvHourglass, rl_lp);

        GiftImgLoader.load(baseImgSource.single_group_sales_time_hourglass())
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(rl_lp.width, rl_lp.height).into(mIvHourglass);
        // 剩余时间
        tv_time = new TextView(getContext());
        tv_time.setId(VTools.getId());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv_time.setTextColor(Color.parseColor("#78c83c"));
        // rl_lp still holds the hourglass params, so the left padding equals the icon width. The
        // text starts after the icon, while the view and its background span the whole row beneath
        // it.
        tv_time.setPadding(rl_lp.width, 0, 0, 0);
        rl_lp = new LayoutParams(time_rl_layout.getLayoutParams().width, realSizeSelf(34f));
        rl_lp.addRule(RelativeLayout.ALIGN_LEFT, mIvHourglass.getId());
        time_rl_layout.addView(tv_time, rl_lp);

        // The background is stretched as a nine-patch with a one-pixel stretch band at the image
        // centre on each axis; for example, a 40-pixel-wide image gets columns 20 to 21, so its
        // edges keep their size as the row widens.
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int imgWidth) {
                        return new int[]{imgWidth / 2, imgWidth / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int imgHeight) {
                        return new int[]{imgHeight / 2, imgHeight / 2 + 1};
                    }
                })
                .asDrawable()
                .into(tv_time);
    }

    @Override
    public String getActivityType() {
        // Type key this view reports for its tab.
        return "single_group_sales";
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        // No visible-item tracking is done here: this reports null for the set and 0 for both
        // first and last positions.
        return null;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return 0;
    }

    @Override
    protected void onAttached() {
        // 更新数据
        updateData(mTabInfo);
        // updateData must run first so the adapter holds the current items. run() then fills the
        // time at once and schedules the next tick, and updateUI fills everything else.
        countdown.run();
        // 更新界面数据
        updateUI();
    }

    @Override
    public void updateData(ActivityTabInfo activityTabInfo) {
        // Replaces the stored tab info. The first chain must exist, and curGiftPkgIndex must be a
        // valid index into its package list.
        mTabInfo = activityTabInfo;

        GiftPkgChainInfo giftPkgChainInfo = mTabInfo.giftPkgChainInfos.get(0);
        mPropsAdapter.updateAllData(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex).giftPkgItemInfos);
        mPropsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateUI() {
        handleTimeAndCount();

        // The selected package's image is loaded as a GIF at the banner's laid-out size.
        GiftImgLoader.load(mTabInfo.single_group_sales_package_background())
                .asGif()
                .size(mIvBigBanner.getLayoutParams().width, mIvBigBanner.getLayoutParams().height)
                .into(mIvBigBanner);

        // 标题
        mTvTitle.getPaint().setTextSize(realSizeFSelf(56f));
        TvUtil.autoFitText(mTvTitle, mTabInfo.activityTitle, mTvTitle.getLayoutParams().width, mTvTitle.getLayoutParams().height);

        GiftPkgChainInfo giftPkgChainInfo = mTabInfo.giftPkgChainInfos.get(0);
        GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
        String gold = giftPkgInfo.gold;
        // Gold is shown only for a non-empty value other than "0"; "0" or "" hides it. INVISIBLE
        // rather than GONE keeps its space, so the views aligned BELOW it do not move.
        if (!"0".equals(gold) && !TextUtils.isEmpty(gold)) {
            CharSequence goldText = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
            // The localised gold word plus " +" is passed to formatGold as the prefix of the line.
            String goldLine = Util.formatGold(gold, goldText + " +");
            mTvGold.getPaint().setTextSize(realSizeFSelf(40f));
            TvUtil.autoFitText(mTvGold, goldLine, mTvGold.getLayoutParams().width, mTvGold.getLayoutParams().height);
            if (mTvGold.getVisibility() != View.VISIBLE) {
                mTvGold.setVisibility(View.VISIBLE);
            }
        } else {
            if (mTvGold.getVisibility() == View.VISIBLE) {
                mTvGold.setVisibility(View.INVISIBLE);
            }
        }

        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20f));
        TvUtil.autoFitText(tvCount, giftPkgInfo.timesHint(), tvCount.getLayoutParams().width, tvCount.getLayoutParams().height);
        // 只有次数在 1~99 之间才显示
        if (giftPkgInfo.times > 0 && giftPkgInfo.times < 100) {
            tvCount.setVisibility(View.VISIBLE);
        } else {
            tvCount.setVisibility(View.INVISIBLE);
        }

        // Free packages hide both prices and the cross, show the free label, and put "HOT" on the
        // badge.
        if (giftPkgInfo.isFree()) {
            tv_original_price.setVisibility(View.GONE);
            tv_current_price.setVisibility(View.GONE);
            iv_red_cross.setVisibility(View.GONE);
            iv_red_cross.setVisibility(View.GONE);
            tv_free.setVisibility(View.VISIBLE);

            // 折扣
            tv_discount.getPaint().setTextSize(realSizeFSelf(25f));
            TvUtil.autoFitText(tv_discount, "HOT", tv_discount.getLayoutParams().width, tv_discount.getLayoutParams().height);
            // free
            tv_free.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(30f));
            TvUtil.autoFitText(tv_free, giftPkgInfo.free(), tv_free.getLayoutParams().width, tv_free.getLayoutParams().height);
        } else {
            tv_original_price.setVisibility(View.VISIBLE);
            tv_current_price.setVisibility(View.VISIBLE);
            iv_red_cross.setVisibility(View.VISIBLE);
            iv_red_cross.setVisibility(View.VISIBLE);
            tv_free.setVisibility(View.GONE);

            // 折扣
            tv_discount.getPaint().setTextSize(realSizeFSelf(25f));
            // Paid packages show the discount with a percent sign on the badge; for example,
            // discount 30 gives "30%".
            TvUtil.autoFitText(tv_discount, (giftPkgInfo.discount + "%"), tv_discount.getLayoutParams().width, tv_discount.getLayoutParams().height);
            // 原价
            tv_original_price.getPaint().setTextSize(realSizeFSelf(26f));
            TvUtil.autoFitText(tv_original_price, giftPkgInfo.originalPrice(), tv_original_price.getLayoutParams().width, tv_original_price.getLayoutParams().height);
            // 现价
            tv_current_price.getPaint().setTextSize(realSizeFSelf(26f));
            TvUtil.autoFitText(tv_current_price, giftPkgInfo.price(), tv_current_price.getLayoutParams().width, tv_current_price.getLayoutParams().height);
        }

        // Arrow visibility is recomputed on every refresh because paging changes curGiftPkgIndex.
        showArrowIfNeed(giftPkgChainInfo);
    }

    private void showArrowIfNeed(GiftPkgChainInfo giftPkgChainInfo) {
        // Paging is off when isPageTurn is 0. Otherwise the left arrow is hidden on the first
        // package and the right one on the last. For example, with 3 packages, index 1 shows both
        // and index 2 shows only the left.
        if (giftPkgChainInfo.isPageTurn == 0) {
            // 不需要翻页
            mIvLeftArrow.setVisibility(View.GONE);
            mIvRightArrow.setVisibility(View.GONE);
        } else {
            // 左右箭头
            if (giftPkgChainInfo.curGiftPkgIndex == 0) {
                mIvLeftArrow.setVisibility(View.GONE);
            } else {
                mIvLeftArrow.setVisibility(View.VISIBLE);
                // The arrow image is loaded only the first time the arrow is shown; later
                // refreshes reuse the drawable already set.
                if (mIvLeftArrow.getDrawable() == null) {
                    GiftImgLoader.load(KGGiftStore.get().getConfig().baseImgSrc.single_group_sales_button_left())
                            .size(mIvLeftArrow.getLayoutParams().width, mIvLeftArrow.getLayoutParams().height)
                            .error("android_asset://kg-gift-store/sdk__left_arrow_1.png")
                            .into(mIvLeftArrow);
                }
            }

            if (giftPkgChainInfo.curGiftPkgIndex == giftPkgChainInfo.giftPkgInfos.size() - 1) {
                mIvRightArrow.setVisibility(View.GONE);
            } else {
                mIvRightArrow.setVisibility(View.VISIBLE);
                if (mIvRightArrow.getDrawable() == null) {
                    GiftImgLoader.load(KGGiftStore.get().getConfig().baseImgSrc.single_group_sales_button_right())
                            .size(mIvRightArrow.getLayoutParams().width, mIvRightArrow.getLayoutParams().height)
                            .error("android_asset://kg-gift-store/sdk__right_arrow_1.png")
                            .into(mIvRightArrow);
                }
            }
        }
    }

    private void handleTimeAndCount() {
        // The countdown can tick before any tab info exists, so it does nothing until then.
        if (mTabInfo == null) {
            return;
        }

        // Clears the builder so each tick writes fresh text.
        timeAndCount.setLength(0);
        long curTime = KGGiftStore.get().getConfig().syncServerTime();
        // The remaining time is converted to whole seconds by integer division; for example, an
        // end time 90,500 ms after the synced server time gives 90.
        int secondsLeft = (int) ((mTabInfo.endTime - curTime) / 1000L);
        Util.appendCountdown(timeAndCount, secondsLeft, Integer.MAX_VALUE, true);
        // When appendCountdown leaves the builder empty, both the hourglass and the time are
        // hidden. The hourglass's visibility serves as the flag for both views, so they are only
        // changed when the state flips.
        if (timeAndCount.length() == 0 && mIvHourglass.getVisibility() == View.VISIBLE) {
            mIvHourglass.setVisibility(View.INVISIBLE);
            tv_time.setVisibility(View.INVISIBLE);
        } else {
            if (timeAndCount.length() > 0 && mIvHourglass.getVisibility() != View.VISIBLE) {
                mIvHourglass.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
            }
        }
        // Resets the paint size to 22 units each tick before fitting the new string.
        tv_time.getPaint().setTextSize(realSizeFSelf(22f));
        TvUtil.autoFitText(tv_time, timeAndCount.toString(), tv_time.getLayoutParams().width, tv_time.getLayoutParams().height);
    }

    @Override
    public void onClick(View v) {
        // The arrow branches change curGiftPkgIndex on the shared chain object by one step within
        // bounds, reload the adapter, then refresh all labels. The change stays in mTabInfo, so
        // later refreshes and item taps see the new package.
        GiftPkgChainInfo giftPkgChainInfo = this.mTabInfo.giftPkgChainInfos.get(0);
        if (v == mIvLeftArrow) {
            if (giftPkgChainInfo.curGiftPkgIndex > 0) {
                giftPkgChainInfo.curGiftPkgIndex -= 1;
                mPropsAdapter.updateAllData(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex).giftPkgItemInfos);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
        } else if (v == mIvRightArrow) {
            if (giftPkgChainInfo.curGiftPkgIndex < giftPkgChainInfo.giftPkgInfos.size() - 1) {
                giftPkgChainInfo.curGiftPkgIndex += 1;
                mPropsAdapter.updateAllData(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex).giftPkgItemInfos);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
        } else if (mOnActivityViewClickListener != null) {
            // Any other registered view, such as the price button, is reported with the index of
            // the package currently shown.
            mOnActivityViewClickListener.onClick(this, v, giftPkgChainInfo.curGiftPkgIndex);
        }
    }

}
