/*
 * Builds and drives a popup that sells the packages of one gift-package chain, starting from the
 * first chain of the tab it is created with. initView lays out every child by hand on a centred
 * 1136x640 canvas. updateUI, updatePropUI and handleTimeAndCount then fill those views from
 * mChainInfo, and the arrow listener moves curGiftPkgIndex through the chain's packages and
 * refreshes the package views. While the popup is attached, the countdown runnable reposts itself
 * on the main handler each second to refresh the remaining-time and count line. updateData swaps
 * in a fresh chain from the store config, matched by group id and package id, or closes the window
 * when none matches.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.BigGiftPkgPropAdapter;
import com.lorlabex.giftstore.utils.BiUtil;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.giftstore.utils.Util;
import com.lorlabex.giftstore.views.KGPopView;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;

/**
 * Arrow clicks go through this class's own onClick, while the close, question-mark, buy, retry and
 * back buttons use inline listeners.
 */
public class PopViewGiftPkgImpl extends KGPopView implements View.OnClickListener {

    private RelativeLayout rl_desc;
    private RelativeLayout rl_error;
    private ImageView iv_bg;
    private TextView tv_chain_name;
    private TextView tv_gold_shadow;
    private TextView tv_gold;
    private TextView tv_discount_shadow;
    private TextView tv_discount;
    private TextView tv_bonus;
    private RecyclerView rv_props;
    private TextView tv_original_price;
    private TextView tv_price;
    private ImageView iv_left_arrow;
    private ImageView iv_right_arrow;
    private TextView tv_time_and_count;
    private ImageView iv_time;
    private View v_question_mark;
    private TextView tv_desc;
    /**
     * Chain currently shown. initData sets it to the tab's first chain and updateData replaces it.
     * Its curGiftPkgIndex selects the package that the views, the countdown and the buy action all
     * read.
     */
    private GiftPkgChainInfo mChainInfo;
    /**
     * Reused buffer for the time and count line. initView creates it and handleTimeAndCount clears
     * it with setLength(0) on each call, so initView must run before the first tick.
     */
    private StringBuilder timeAndCount;
    private ImageView iv_banner;
    private ImageView iv_label_icon;
    private TextView tv_label;

    public PopViewGiftPkgImpl(TabInfo tabInfo) {
        super(tabInfo);
    }

    @Override
    protected void initData() {
        // Expects the tab to hold at least one chain, because List.get(0) throws
        // IndexOutOfBoundsException on an empty list. initView reads this field through
        // bigDiscountTag, so it has to be set before initView runs.
        mChainInfo = mTabInfo.giftPkgChainInfos.get(0);
    }

    @Override
    protected void initView() {
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        RelativeLayout realView = new RelativeLayout(getContext());
        // Sizes and margins from here on are design pixels converted by KGGiftStore.realSize. They
        // are measured against this 1136x640 canvas centred in the popup.
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(1136), KGGiftStore.realSize(640));
        rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(realView, rlLayoutParams);
        iv_bg = new ImageView(getContext());
        // Most later views align to iv_bg's id, so the id has to be set before any of them are
        // added.
        iv_bg.setId(VTools.getId());
        iv_bg.setBackground(null);
        iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        rlLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(820), KGGiftStore.realSize(530));
        rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        realView.addView(iv_bg, rlLayoutParams);
        int bannerSize = KGGiftStore.realSize(480);
        iv_banner = new ImageView(getContext());
        iv_banner.setScaleType(ImageView.ScaleType.FIT_XY);
        rlLayoutParams = new RelativeLayout.LayoutParams(bannerSize, bannerSize);
        // The negative left margin lets the 480-unit banner extend 20 units past the background's
        // left edge.
        rlLayoutParams.leftMargin = -KGGiftStore.realSize(20);
        rlLayoutParams.topMargin = KGGiftStore.realSize(30);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        realView.addView(iv_banner, rlLayoutParams);
        int questionMarkSize = KGGiftStore.realSize(32);
        v_question_mark = new View(getContext());
        v_question_mark.setId(VTools.getId());
        rlLayoutParams = new RelativeLayout.LayoutParams(questionMarkSize, questionMarkSize);
        rlLayoutParams.topMargin = KGGiftStore.realSize(16);
        rlLayoutParams.rightMargin = KGGiftStore.realSize(66);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, iv_bg.getId());
        realView.addView(v_question_mark, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__question_mark.png").asDrawable().size(questionMarkSize).into(v_question_mark);

        // marginLeft places the right-hand column (chain name, gold and price panel) 425 units in
        // from the background's left edge.
        int marginLeft = KGGiftStore.realSize(425);
        int goldWidth = KGGiftStore.realSize(340);
        tv_chain_name = new TextView(getContext());
        tv_chain_name.setId(VTools.getId());
        tv_chain_name.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        tv_chain_name.setSingleLine();
        tv_chain_name.setTextColor(Color.parseColor("#FFE69b"));
        tv_chain_name.setTypeface(TypefaceManager.getCalistBFont());
        tv_chain_name.setShadowLayer(0.5f, 0.75f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_chain_name.setPadding(KGGiftStore.realSize(10), 0, 0, 0);
        rlLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(280), KGGiftStore.realSize(35));
        rlLayoutParams.leftMargin = marginLeft;
        rlLayoutParams.topMargin = KGGiftStore.realSize(10);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        realView.addView(tv_chain_name, rlLayoutParams);

        // The bold font is loaded once here and shared by the gold, discount, price and label
        // texts.
        Typeface calistb = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
        tv_gold_shadow = new TextView(getContext());
        tv_gold_shadow.setId(VTools.getId());
        tv_gold_shadow.setGravity(Gravity.TOP | Gravity.LEFT);
        tv_gold_shadow.setSingleLine();
        tv_gold_shadow.setTypeface(calistb);
        tv_gold_shadow.setTextColor(KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_gold_shadow.setPadding(KGGiftStore.realSize(10), 0, 0, 0);
        rlLayoutParams = new RelativeLayout.LayoutParams(goldWidth, KGGiftStore.realSize(60));
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.BELOW, tv_chain_name.getId());
        rlLayoutParams.leftMargin = marginLeft;
        realView.addView(tv_gold_shadow, rlLayoutParams);
        tv_gold_shadow.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        // tv_gold is drawn exactly over tv_gold_shadow. It copies the shadow's gravity and padding
        // and aligns to its left and top, so the shadow copy shows behind the gradient text.
        tv_gold = new TextView(getContext());
        tv_gold.setId(VTools.getId());
        tv_gold.setGravity(tv_gold_shadow.getGravity());
        tv_gold.setSingleLine();
        tv_gold.setTypeface(calistb);
        tv_gold.setTextColor(Color.parseColor("#fdea63"));
        int paddingLeft = tv_gold_shadow.getPaddingLeft();
        int paddingTop = tv_gold_shadow.getPaddingTop();
        int paddingRight = tv_gold_shadow.getPaddingRight();
        int paddingBottom = tv_gold_shadow.getPaddingBottom();
        tv_gold.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Width and height are copied from the shadow's params so the two text boxes match
        // exactly.
        RelativeLayout.LayoutParams rlTextLayoutParams = new RelativeLayout.LayoutParams(rlLayoutParams.width, rlLayoutParams.height);
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, tv_gold_shadow.getId());
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_TOP, tv_gold_shadow.getId());
        realView.addView(tv_gold, rlTextLayoutParams);

        Shader.TileMode mode = Shader.TileMode.CLAMP;
        int[] gradientColors = new int[]{Color.parseColor("#fdea63"), Color.parseColor("#e2b63e")};
        float[] gradientPosition = new float[]{0, 0.65f};
        // Vertical gradient over the text box height. It starts as pure #fdea63 at the top, blends
        // to #e2b63e by 65% of the height and is clamped below that. For a 60-unit box the blend
        // ends about 39 units down.
        LinearGradient gradient = new LinearGradient(0, 0, 0, rlTextLayoutParams.height, gradientColors, gradientPosition, mode);
        tv_gold.getPaint().setShader(gradient);
        ImageView iv_discount = new ImageView(getContext());
        iv_discount.setId(VTools.getId());
        int discountSize = KGGiftStore.realSize(100);
        rlLayoutParams = new RelativeLayout.LayoutParams(discountSize, discountSize);
        rlLayoutParams.topMargin = (KGGiftStore.realSize(45));
        rlLayoutParams.leftMargin = KGGiftStore.realSize(294);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        realView.addView(iv_discount, rlLayoutParams);
        // The badge image key comes from the chain. The bundled badge is shown while that image
        // loads and if it fails.
        String discountTag = mChainInfo.bigDiscountTag();
        ImgLoader.load(ImgToUrl.keyToUrl(discountTag)).setCustomKey(discountTag)
                .placeholder("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .error("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .size(discountSize).into(iv_discount);
        tv_discount_shadow = new TextView(getContext());
        tv_discount_shadow.setId(VTools.getId());
        tv_discount_shadow.setGravity(Gravity.CENTER);
        tv_discount_shadow.setSingleLine();
        // Both discount texts are rotated -20 degrees over the 100-unit badge. tv_discount copies
        // gravity, rotation, typeface and padding from the shadow so the two stay aligned.
        tv_discount_shadow.setRotation(-20);
        tv_discount_shadow.setTypeface(calistb);
        tv_discount_shadow.setTextColor(KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_discount_shadow.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_discount_shadow.setPadding(KGGiftStore.realSize(10), 0, KGGiftStore.realSize(10), 0);
        rlLayoutParams = new RelativeLayout.LayoutParams(discountSize, discountSize);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_discount.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_discount.getId());
        realView.addView(tv_discount_shadow, rlLayoutParams);
        tv_discount = new TextView(getContext());
        tv_discount.setId(VTools.getId());
        tv_discount.setGravity(tv_discount_shadow.getGravity());
        tv_discount.setSingleLine();
        tv_discount.setRotation(tv_discount_shadow.getRotation());
        tv_discount.setTypeface(tv_discount_shadow.getTypeface());
        tv_discount.setTextColor(Color.rgb(255, 185, 110));
        paddingLeft = tv_discount_shadow.getPaddingLeft();
        paddingTop = tv_discount_shadow.getPaddingTop();
        paddingRight = tv_discount_shadow.getPaddingRight();
        paddingBottom = tv_discount_shadow.getPaddingBottom();
        tv_discount.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        rlLayoutParams = new RelativeLayout.LayoutParams(discountSize, discountSize);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, tv_discount_shadow.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, tv_discount_shadow.getId());
        realView.addView(tv_discount, rlLayoutParams);
        gradientColors = new int[]{Color.rgb(255, 255, 162), Color.rgb(255, 185, 110)};
        gradientPosition = new float[]{0, 0.3f};
        // paddingBottom here is the discount shadow's bottom padding, which is 0. The gradient
        // therefore spans the full 100-unit height and reaches its orange stop 30 units down.
        gradient = new LinearGradient(0, 0, 0, rlLayoutParams.height - paddingBottom, gradientColors, gradientPosition, mode);
        tv_discount.getPaint().setShader(gradient);
        int bonusGoldWidth = KGGiftStore.realSize(390);
        int panelHeight = KGGiftStore.realSize(270);
        View v_bg_price = new View(getContext());
        v_bg_price.setId(VTools.getId());
        v_bg_price.setBackgroundColor(Color.parseColor("#40000000"));
        // This darkened panel is 390x270 design pixels.
        rlLayoutParams = new RelativeLayout.LayoutParams(bonusGoldWidth, panelHeight);
        rlLayoutParams.leftMargin = (marginLeft);
        rlLayoutParams.topMargin = KGGiftStore.realSize(140);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        realView.addView(v_bg_price, rlLayoutParams);

        tv_bonus = new TextView(getContext());
        tv_bonus.setId(VTools.getId());
        tv_bonus.setGravity(Gravity.CENTER);
        tv_bonus.setTextColor(Color.parseColor("#dfd6ba"));
        tv_bonus.setPadding(KGGiftStore.realSize(10), 0, KGGiftStore.realSize(10), 0);
        rlLayoutParams = new RelativeLayout.LayoutParams(bonusGoldWidth, KGGiftStore.realSize(35));
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, v_bg_price.getId());
        // The bonus line sits directly under the gold text and shares the 390-unit panel width.
        rlLayoutParams.addRule(RelativeLayout.BELOW, tv_gold.getId());
        realView.addView(tv_bonus, rlLayoutParams);

        rv_props = new RecyclerView(getContext());
        rv_props.setId(VTools.getId());
        rv_props.setHasFixedSize(true);
        // The item animator is removed and overscroll is disabled, so replacing the list on a
        // package change redraws it without change animations.
        rv_props.setItemAnimator(null);
        rv_props.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        rv_props.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        int padding = KGGiftStore.realSize(3);
        rv_props.setPadding(0, padding, 0, padding);

        int margin = KGGiftStore.realSize(10);
        int topMargin = KGGiftStore.realSize(2);
        // The list box is 390 - 2*10 = 370 units wide and 270 - 5 = 265 tall. The 10-unit left
        // margin centres it horizontally in the panel.
        int height = panelHeight - KGGiftStore.realSize(5);
        rlLayoutParams = new RelativeLayout.LayoutParams(bonusGoldWidth - margin * 2, height);
        rlLayoutParams.addRule(RelativeLayout.BELOW, tv_bonus.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, tv_bonus.getId());
        rlLayoutParams.topMargin = topMargin;
        rlLayoutParams.leftMargin = margin;
        realView.addView(rv_props, rlLayoutParams);
        // The adapter receives the 370-unit row width and a 56-unit item height.
        BigGiftPkgPropAdapter adapter = new BigGiftPkgPropAdapter(rlLayoutParams.width, KGGiftStore.realSize(56));
        rv_props.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View itemView, int position) {
                // The package is read at click time, so after an arrow press the details belong to
                // the package now shown. position indexes that package's item list.
                GiftPkgInfo giftPkgInfo = mChainInfo.giftPkgInfos.get(mChainInfo.curGiftPkgIndex);
                int[] location = new int[2];
                itemView.getLocationInWindow(location);
                // Adding the item width anchors the details view at the item's right edge. For
                // example, an item at x=400 that is 370 wide gives x=770.
                location[0] += itemView.getWidth();
                Util.showPropDetailsView(getRealView(), location, giftPkgInfo.giftPkgItemInfos.get(position));
            }
        });

        int buyBtnWidth = KGGiftStore.realSize(280);
        RelativeLayout rl_price = new RelativeLayout(getContext());
        rl_price.setId(VTools.getId());
        // The buy button is a 280x54 container under the panel. Its background image is loaded
        // into it, and both price texts sit inside it.
        rlLayoutParams = new RelativeLayout.LayoutParams(buyBtnWidth, KGGiftStore.realSize(54));
        rlLayoutParams.topMargin = KGGiftStore.realSize(15);
        rlLayoutParams.leftMargin = KGGiftStore.realSize(40);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, v_bg_price.getId());
        rlLayoutParams.addRule(RelativeLayout.BELOW, v_bg_price.getId());
        realView.addView(rl_price, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png").asDrawable().size(rlLayoutParams.width, rlLayoutParams.height).into(rl_price);

        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextColor(Color.rgb(253, 246, 229));
        tv_original_price.setTypeface(calistb);
        // The original price takes the left half of the button: 280 / 2 - 15 = 125 units wide,
        // with a 10-unit left margin.
        rlTextLayoutParams = new RelativeLayout.LayoutParams(buyBtnWidth / 2 - KGGiftStore.realSize(15), KGGiftStore.realSize(42));
        rlTextLayoutParams.leftMargin = KGGiftStore.realSize(10);
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price.addView(tv_original_price, rlTextLayoutParams);
        ImageView iv_red_cross = new ImageView(getContext());
        // The red cross copies tv_original_price's size and alignment so it is drawn across that
        // price.
        rlTextLayoutParams = new RelativeLayout.LayoutParams(rlTextLayoutParams.width, rlTextLayoutParams.height);
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_TOP, tv_original_price.getId());
        rl_price.addView(iv_red_cross, rlTextLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png").asDrawable().size(rlTextLayoutParams.width, rlTextLayoutParams.height).into(iv_red_cross);
        tv_price = new TextView(getContext());
        tv_price.setSingleLine();
        tv_price.setGravity(Gravity.CENTER);
        tv_price.setTextColor(Color.rgb(253, 246, 229));
        tv_price.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_price.setTypeface(calistb);
        // The current price takes the matching 125-unit right half, with a 10-unit right margin.
        rlTextLayoutParams = new RelativeLayout.LayoutParams(buyBtnWidth / 2 - KGGiftStore.realSize(15), KGGiftStore.realSize(45));
        rlTextLayoutParams.rightMargin = KGGiftStore.realSize(10);
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price.addView(tv_price, rlTextLayoutParams);


        int arrowWidth = KGGiftStore.realSize(40);
        int arrowHeight = KGGiftStore.realSize(40);
        int padV = KGGiftStore.realSize(6);
        int padH = KGGiftStore.realSize(10);
        iv_left_arrow = new ImageView(getContext());
        iv_left_arrow.setId(VTools.getId());
        iv_left_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_left_arrow.setPadding(0, padV, padH, padV);
        // Each arrow box is the 40-unit icon plus padding, giving 50 wide and 52 tall. The
        // horizontal padding sits on the side nearer the button.
        rlLayoutParams = new RelativeLayout.LayoutParams(arrowWidth + padH, arrowHeight + 2 * padV);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, rl_price.getId());
        rlLayoutParams.addRule(RelativeLayout.LEFT_OF, rl_price.getId());
        // LEFT_OF the button with a -40 right margin shifts the left arrow 40 units to the right,
        // over the button's left end.
        rlLayoutParams.rightMargin = -KGGiftStore.realSize(40);
        realView.addView(iv_left_arrow, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__left_arrow_1.png").into(iv_left_arrow);
        iv_left_arrow.setOnClickListener(this);

        iv_right_arrow = new ImageView(getContext());
        iv_right_arrow.setId(VTools.getId());
        iv_right_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_right_arrow.setPadding(padH, padV, 0, padV);
        rlLayoutParams = new RelativeLayout.LayoutParams(arrowWidth + padH, arrowHeight + 2 * padV);
        rlLayoutParams.addRule(RelativeLayout.RIGHT_OF, rl_price.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, rl_price.getId());
        realView.addView(iv_right_arrow, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(iv_right_arrow);
        iv_right_arrow.setOnClickListener(this);

        int timeRowHeight = KGGiftStore.realSize(35);
        tv_time_and_count = new TextView(getContext());
        tv_time_and_count.setId(VTools.getId());
        tv_time_and_count.setGravity(Gravity.CENTER);
        tv_time_and_count.setSingleLine();
        tv_time_and_count.setTextColor(Color.parseColor("#78c83c"));
        tv_time_and_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(23));
        tv_time_and_count.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/CALIST.TTF"));
        tv_time_and_count.setShadowLayer(.5f, .75f, KGGiftStore.realSizeF(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // The time text takes the button width minus one 35-unit square and is right-aligned under
        // the button. This leaves that square free at the left for the hourglass icon.
        rlLayoutParams = new RelativeLayout.LayoutParams(buyBtnWidth - timeRowHeight, timeRowHeight);
        rlLayoutParams.addRule(RelativeLayout.BELOW, rl_price.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, rl_price.getId());
        realView.addView(tv_time_and_count, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .size(rlLayoutParams.width, rlLayoutParams.height)
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int width) {
                        int middle = width / 2;
                        return new int[]{middle, middle + 1};
                    }

                    @Override
                    public int[] getDivY(int height) {
                        int middle = height / 2;
                        return new int[]{middle, middle + 1};
                    }
                }).asDrawable() .into(tv_time_and_count);

        timeAndCount = new StringBuilder();

        iv_time = new ImageView(getContext());
        iv_time.setScaleType(ImageView.ScaleType.FIT_XY);
        rlLayoutParams = new RelativeLayout.LayoutParams(timeRowHeight, timeRowHeight);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, rl_price.getId());
        rlLayoutParams.addRule(RelativeLayout.BELOW, rl_price.getId());
        realView.addView(iv_time, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__hourglass_icon.png").size(rlLayoutParams.width, rlLayoutParams.height).into(iv_time);

        iv_label_icon = new ImageView(getContext());
        iv_label_icon.setId(VTools.getId());
        iv_label_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        int labelSize = KGGiftStore.realSize(65);
        rlLayoutParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        // The -8 margins make the label badge overhang the background's top-left corner.
        rlLayoutParams.leftMargin = -KGGiftStore.realSize(8);
        rlLayoutParams.topMargin = -KGGiftStore.realSize(8);
        realView.addView(iv_label_icon, rlLayoutParams);

        tv_label = new TextView(getContext());
        tv_label.setGravity(Gravity.CENTER);
        tv_label.setTextColor(Color.rgb(255, 255, 54));
        tv_label.setSingleLine();
        tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_label.setTypeface(calistb);
        rlTextLayoutParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_label_icon.getId());
        rlTextLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_label_icon.getId());
        realView.addView(tv_label, rlTextLayoutParams);

        // rl_desc and rl_error both cover exactly the background and are added after the content,
        // so each draws over it when visible. rl_desc stays empty until showDesc first runs.
        rl_desc = new RelativeLayout(getContext());
        rlLayoutParams = new RelativeLayout.LayoutParams(iv_bg.getLayoutParams().width, iv_bg.getLayoutParams().height);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        realView.addView(rl_desc, rlLayoutParams);

        rl_error = new RelativeLayout(getContext());
        rl_error.setVisibility(GONE);
        rlLayoutParams = new RelativeLayout.LayoutParams(rlLayoutParams.width, rlLayoutParams.height);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        realView.addView(rl_error, rlLayoutParams);

        // The close button is added after both overlays, so it stays above them.
        ImageView iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_close.setBackground(null);
        rlLayoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(42), KGGiftStore.realSize(34));
        // A right margin equal to minus its own 42-unit width places the close button just outside
        // the background's right edge.
        rlLayoutParams.rightMargin = -KGGiftStore.realSize(42);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rlLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, iv_bg.getId());
        realView.addView(iv_close, rlLayoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").size(rlLayoutParams.width).into(iv_close);
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        v_question_mark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDesc();
            }
        });

        rl_price.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the purchase for the package shown at click time, read from
                // curGiftPkgIndex. chainIndex is fixed at 0.
                PayParams params = new PayParams();
                params.windowInfo(mTabInfo)
                        .chainInfo(mChainInfo)
                        .chainIndex(0)
                        .giftPkgInfo(mChainInfo.giftPkgInfos.get(mChainInfo.curGiftPkgIndex))
                        .giftPkgIndex(mChainInfo.curGiftPkgIndex)
                        .actionFrom(actionFrom);
                startBuy(params);
            }
        });

    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // updateUI resets the package index to the default and fills every view before the first
        // countdown tick reads the chain.
        updateUI();
        // A tick still posted from before a detach would run alongside this one.
        ThreadPools.getInstance().getMainHandler().removeCallbacks(countdown);
        // Running the tick directly paints the time at once and starts the once-a-second repost
        // chain.
        countdown.run();
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // The report is skipped when either the tab or the chain is missing.
        if (null == mTabInfo || null == mChainInfo) {
            return;
        }
        BiUtil.get().currentShowGiftPkgChain(mTabInfo, 0, 0, actionFrom);
    }


    /**
     * Each tick syncs server time, redraws the time and count line for the current package, and
     * reposts itself after 1000 ms unless the popup is detached.
     */
    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            GiftPkgChainInfo chainInfo = mChainInfo;
            if (null != chainInfo) {
                // handleTimeAndCount reads currentTimeStamp from the same config, so the sync
                // comes first.
                KGGiftStore.get().getConfig().syncServerTime();
                GiftPkgInfo info = chainInfo.giftPkgInfos.get(chainInfo.curGiftPkgIndex);
                handleTimeAndCount(info, chainInfo.endTime);
            }

            // This check runs after the refresh, so a detached popup still gets one last update
            // but posts no further tick. onAttached starts the chain again.
            if (isDetached()) {
                return;
            }

            ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000);
        }
    };

    private void handleTimeAndCount(GiftPkgInfo info, long endTime) {
        // The timestamps are treated as milliseconds. For example, endTime - now = 90,500 gives 90
        // seconds passed to Util.appendCountdown.
        long currentTimeStamp = KGGiftStore.get().getConfig().currentTimeStamp;
        timeAndCount.setLength(0);
        // The countdown is built only when the end time is positive and still in the future.
        // Otherwise the hourglass is hidden and only the count hint, if any, is shown.
        if (endTime > 0 && endTime > currentTimeStamp) {
            Util.appendCountdown(timeAndCount, (int) ((endTime - currentTimeStamp) / 1000), 7);
            // appendCountdown can leave the buffer empty. The separating space and the hourglass
            // are used only when it wrote something.
            if (timeAndCount.length() > 0) {
                timeAndCount.append(' ');
                iv_time.setVisibility(VISIBLE);
            } else {
                iv_time.setVisibility(INVISIBLE);
            }
        } else {
            iv_time.setVisibility(INVISIBLE);
        }

        // The hint is added only for times from 0 to 99. Negative values, or 100 and above, add
        // nothing: times 3 appends timesHint(), while times -1 leaves only the countdown.
        if (info.times >= 0 && info.times < 100) {
            timeAndCount.append(info.timesHint());
        }

        // With any text, the row is shown and refitted. With none, the row and the hourglass are
        // both hidden.
        if (timeAndCount.length() > 0) {
            if (tv_time_and_count.getVisibility() != VISIBLE) {
                tv_time_and_count.setVisibility(VISIBLE);
            }
            ViewGroup.LayoutParams layoutParams = tv_time_and_count.getLayoutParams();

            // The paint is set back to the 23-unit base size before every fit, so each second's
            // fit starts from the same size.
            tv_time_and_count.getPaint().setTextSize(KGGiftStore.realSizeF(23));
            TvUtil.autoFitTextWithNoPadding(tv_time_and_count, timeAndCount.toString(), layoutParams.width, layoutParams.height);
        } else {
            if (tv_time_and_count.getVisibility() == VISIBLE) {
                tv_time_and_count.setVisibility(INVISIBLE);
                iv_time.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void updateData() {
        // The id of the shown package is the search key. It is read before mChainInfo may be
        // replaced.
        String targetGiftPkgId = mChainInfo.giftPkgInfos.get(mChainInfo.curGiftPkgIndex).packageId;
        GiftPkgChainInfo targetChainInfo = null;
        List<TabInfo> tabInfos = KGGiftStore.get().getConfig().tabInfos();
        // Scans the tabs in order and takes the first chain with the same groupId that also holds
        // that package id. The labeled break leaves all three loops at the first match.
        search:
        for (int i = 0; i < tabInfos.size(); i++) {
            TabInfo tabInfo = tabInfos.get(i);
            List<GiftPkgChainInfo> chainInfos = tabInfo.giftPkgChainInfos;
            for (int j = 0; j < chainInfos.size(); j++) {
                GiftPkgChainInfo chainInfo = chainInfos.get(j);
                if (mChainInfo.groupId.equals(chainInfo.groupId)) {
                    List<GiftPkgInfo> giftPkgInfos = chainInfo.giftPkgInfos;
                    for (int k = 0; k < giftPkgInfos.size(); k++) {
                        GiftPkgInfo giftPkgInfo = giftPkgInfos.get(k);
                        if (targetGiftPkgId.equals(giftPkgInfo.packageId)) {
                            targetChainInfo = chainInfo;
                            break search;
                        }
                    }
                }
            }
        }
        // On a match, the found chain object replaces the old one, and later reads use its own
        // curGiftPkgIndex. With no match the popup closes.
        if (null != targetChainInfo) {
            mChainInfo = targetChainInfo;
        } else {
            closeCurrentWindow();
        }
    }

    @Override
    public void updateUI() {
        // Hides the description and error overlays and shows the banner, which also undoes the
        // state loadErrorView sets.
        hideLoading();
        rl_desc.setVisibility(GONE);
        rl_error.setVisibility(GONE);
        iv_banner.setVisibility(VISIBLE);
        // The question mark opens showDesc, so it is shown only when the chain has a description.
        if (TextUtils.isEmpty(mChainInfo.desc)) {
            v_question_mark.setVisibility(GONE);
        } else {
            v_question_mark.setVisibility(VISIBLE);
        }
        ViewGroup.LayoutParams layoutParams = iv_bg.getLayoutParams();
        String bg = mChainInfo.bigBg();
        ImgLoader.load(ImgToUrl.keyToUrl(bg)).setCustomKey(bg).size(layoutParams.width, layoutParams.height)
                .error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                .into(iv_bg);
        layoutParams = tv_chain_name.getLayoutParams();
        // The name paint is reset to 30 units before fitting, so each call starts from the same
        // size.
        tv_chain_name.getPaint().setTextSize(KGGiftStore.realSizeF(30));
        TvUtil.autoFitText(tv_chain_name, mChainInfo.name, layoutParams.width, layoutParams.height);
        String bigBanner = mChainInfo.bigBanner();
        ImgLoader.load(ImgToUrl.keyToUrl(bigBanner)).setCustomKey(bigBanner)
                .error("android_asset://kg-gift-store/sdk__def_big_banner.png")
                .size(iv_banner.getLayoutParams().width, iv_banner.getLayoutParams().height)
                .into(iv_banner);

        if (TextUtils.isEmpty(mChainInfo.label)) {
            // Visibility is changed only when it differs from the wanted state, and the icon and
            // text change together.
            if (iv_label_icon.getVisibility() == VISIBLE) {
                iv_label_icon.setVisibility(INVISIBLE);
                tv_label.setVisibility(INVISIBLE);
            }
        } else {
            if (iv_label_icon.getVisibility() != VISIBLE) {
                iv_label_icon.setVisibility(VISIBLE);
                tv_label.setVisibility(VISIBLE);
            }
            // The label image is loaded only while the icon has no drawable. Once one is set,
            // later calls do not reload it.
            if (iv_label_icon.getDrawable() == null) {
                String bigLabel = mChainInfo.bigLabel();
                ImgLoader.load(ImgToUrl.keyToUrl(bigLabel)).setCustomKey(bigLabel)
                        .error("android_asset://kg-gift-store/sdk__big_label.png")
                        .size(iv_label_icon.getLayoutParams().width, iv_label_icon.getLayoutParams().height)
                        .into(iv_label_icon);
            }
            tv_label.getPaint().setTextSize(KGGiftStore.realSizeF(22));
            // The label text is fitted to the 65-unit width of the badge square.
            TvUtil.autoFitText(tv_label, mChainInfo.label, KGGiftStore.realSize(65), tv_label.getLayoutParams().height);
        }

        // true shows defGiftPkgIndex and makes it the package bought.
        updatePropUI(true);
    }

    @Override
    public void loadErrorView() {
        // The error overlay is built on the first call only. Later calls just switch visibility at
        // the end.
        if (rl_error.getChildCount() == 0) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_bg.getLayoutParams();
            ImageView img = new ImageView(getContext());
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
            params.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
            rl_error.addView(img, params);
            // The background key comes from the store config. This load skips the memory cache and
            // falls back to the bundled window background.
            ImgLoader.load(ImgToUrl.keyToUrl(KGGiftStore.get().getConfig().windowBgImg()))
                    .setCustomKey(KGGiftStore.get().getConfig().windowBgImg())
                    .skipMemoryCache()
                    .size(params.width, params.height)
                    .placeholder("android_asset://kg-gift-store/sdk__window_bg.png")
                    .error("android_asset://kg-gift-store/sdk__window_bg.png")
                    .into(img);

            Typeface calisTb = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
            TextView tipTv = new TextView(getContext());
            tipTv.setId(VTools.getId());
            tipTv.setIncludeFontPadding(false);
            tipTv.setTextColor(Color.rgb(212, 42, 42));
            tipTv.setTextSize(KGGiftStore.realSize(11));
            tipTv.setSingleLine();
            tipTv.setGravity(Gravity.CENTER);
            tipTv.setTypeface(calisTb);
            layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(480), KGGiftStore.realSize(60));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_error.addView(tipTv, layoutParams);
            TvUtil.autoFitText(tipTv, UIUtil.getString(getContext(), R.string.kg_gift_store__conn_failed_please_try_again), layoutParams.width, layoutParams.height);

            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(101), KGGiftStore.realSize(84));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ABOVE, tipTv.getId());
            rl_error.addView(icon, layoutParams);
            ImgLoader.load("android_asset://kg-gift-store/sdk__wifi_error.png").skipMemoryCache().asDrawable().into(icon);

            TextView btnTv = new TextView(getContext());
            btnTv.setSingleLine();
            btnTv.setIncludeFontPadding(false);
            btnTv.setTextColor(Color.rgb(244, 236, 213));
            btnTv.setTextSize(KGGiftStore.realSize(10));
            btnTv.setGravity(Gravity.CENTER);
            btnTv.setTypeface(calisTb);
            int pad = KGGiftStore.realSize(10);
            btnTv.setPadding(pad, pad, pad, pad);
            layoutParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(176), KGGiftStore.realSize(54));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.BELOW, tipTv.getId());
            layoutParams.topMargin = KGGiftStore.realSize(50);
            rl_error.addView(btnTv, layoutParams);
            TvUtil.autoFitText(btnTv, UIUtil.getString(getContext(), R.string.kg_gift_store__retry), layoutParams.width, layoutParams.height);
            ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png").skipMemoryCache().asDrawable().into(btnTv);
            btnTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner shown here is hidden again by hideLoading, which both updateUI
                    // and loadErrorView call first.
                    showLoading();
                    KGGiftStore.get().requestInit(false, "retry");
                }
            });
        }

        // Shows the error overlay over the background and hides the banner. The views under the
        // overlay are not changed.
        hideLoading();
        rl_desc.setVisibility(GONE);
        rl_error.setVisibility(VISIBLE);
        iv_banner.setVisibility(INVISIBLE);
    }

    @Override
    public void notifyUIDataChanged() {
        // Any data change redraws the whole popup through updateUI, which also moves the package
        // back to defGiftPkgIndex.
        updateUI();
    }

    private void showDesc() {
        // The first call builds the description panel: a text box the size of the background, with
        // a 60-unit back button at its top-left.
        if (null == tv_desc) {
            tv_desc = new TextView(getContext());
            int left = KGGiftStore.realSize(25);
            int top = KGGiftStore.realSize(60);
            int bottom = KGGiftStore.realSize(30);
            tv_desc.setPadding(left, top, left, bottom);
            tv_desc.setTextColor(Color.rgb(226, 214, 172));
            tv_desc.setGravity(Gravity.START);
            tv_desc.setLineSpacing(0, 1.2f);
            tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
            // ScrollingMovementMethod lets a long description scroll inside the fixed-size box.
            tv_desc.setMovementMethod(ScrollingMovementMethod.getInstance());
            RelativeLayout.LayoutParams descLayoutParams = new RelativeLayout.LayoutParams(iv_bg.getLayoutParams().width, iv_bg.getLayoutParams().height);
            rl_desc.addView(tv_desc, descLayoutParams);
            ImgLoader.load("android_asset://kg-gift-store/sdk__big_gift_desc_bg.png").size(descLayoutParams.width, descLayoutParams.height).asDrawable().into(tv_desc);
            ImageView backImg = new ImageView(getContext());
            backImg.setScaleType(ImageView.ScaleType.FIT_XY);
            backImg.setBackground(null);
            int realSize = KGGiftStore.realSize(13);
            backImg.setPadding(realSize, realSize, realSize, realSize);
            int size = KGGiftStore.realSize(60);
            RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(size, size);
            rl_desc.addView(backImg, backLayoutParams);
            ImgLoader.load("android_asset://kg-gift-store/sdk__desc_back.png").size(size).into(backImg);
            backImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back hides the panel and restores the banner, and restores the label icon
                    // only when the chain has a label.
                    rl_desc.setVisibility(INVISIBLE);
                    iv_banner.setVisibility(VISIBLE);
                    if (!TextUtils.isEmpty(mChainInfo.label)) {
                        iv_label_icon.setVisibility(VISIBLE);
                    }

                    // 200 ms fade from opaque to clear, run once, with no fill after it ends.
                    Animation anima = new AlphaAnimation(1.0f, 0.0f);
                    anima.setDuration(200);
                    anima.setRepeatCount(0);
                    anima.setFillAfter(false);
                    rl_desc.setAnimation(anima);
                }
            });
        }
        // The description is parsed as HTML on every opening, so it reflects the current chain
        // even after updateData.
        tv_desc.setText(Html.fromHtml(mChainInfo.desc));
        // The label icon overlaps the panel's top-left corner, the same spot as the back button,
        // and is hidden while the panel shows.
        if (iv_label_icon.getVisibility() == VISIBLE) {
            iv_label_icon.setVisibility(INVISIBLE);
        }

        rl_desc.setVisibility(VISIBLE);
        iv_banner.setVisibility(INVISIBLE);
        // 200 ms fade-in, run once, with no fill after it ends.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        rl_desc.setAnimation(animation);
    }

    private void handleArrowVisibility(GiftPkgChainInfo chainInfo) {
        // isPageTurn 0 hides both arrows, and any other value shows them by position. With 3
        // packages, index 0 shows only the right arrow, index 1 shows both and index 2 shows only
        // the left.
        if (chainInfo.isPageTurn == 0) {
            if (iv_left_arrow.getVisibility() == View.VISIBLE)
                iv_left_arrow.setVisibility(View.INVISIBLE);
            if (iv_right_arrow.getVisibility() == View.VISIBLE)
                iv_right_arrow.setVisibility(View.INVISIBLE);
        } else {
            // 第一页, 没有左箭头
            if (chainInfo.curGiftPkgIndex == 0) {
                if (iv_left_arrow.getVisibility() == View.VISIBLE)
                    iv_left_arrow.setVisibility(View.INVISIBLE);
            } else if (chainInfo.curGiftPkgIndex > 0 && iv_left_arrow.getVisibility() != View.VISIBLE) {
                iv_left_arrow.setVisibility(View.VISIBLE);
            }

            // 最后一页, 没有右箭头
            if (chainInfo.curGiftPkgIndex < chainInfo.giftPkgInfos.size() - 1) {
                if (iv_right_arrow.getVisibility() != View.VISIBLE)
                    iv_right_arrow.setVisibility(View.VISIBLE);
            } else {
                if (iv_right_arrow.getVisibility() == View.VISIBLE)
                    iv_right_arrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The local index is used only for the bound check, while the field is changed separately.
        // With 3 packages at index 2, ++index gives 3 > 2, so the right arrow does nothing; at
        // index 0, --index gives -1, so the left arrow does nothing.
        List<GiftPkgInfo> giftPkgInfos = mChainInfo.giftPkgInfos;
        int index = mChainInfo.curGiftPkgIndex;
        if (view.getId() == iv_right_arrow.getId()) {

            if (++index <= giftPkgInfos.size() - 1) {
                mChainInfo.curGiftPkgIndex++;
                // false keeps the new index instead of moving back to the default.
                updatePropUI(false);
            }

        } else if (view.getId() == iv_left_arrow.getId()) {
            if (--index >= 0) {
                mChainInfo.curGiftPkgIndex--;
                updatePropUI(false);
            }
        }
    }

    /**
     * isDefault first moves curGiftPkgIndex back to defGiftPkgIndex. The package, time and arrow
     * state follow curGiftPkgIndex and endTime.
     */
    private void updatePropUI(boolean isDefault) {

        if (isDefault) mChainInfo.curGiftPkgIndex = mChainInfo.defGiftPkgIndex;
        int index = mChainInfo.curGiftPkgIndex;

        // The index must lie within giftPkgInfos; List.get throws for an out-of-range
        // defGiftPkgIndex.
        GiftPkgInfo info = mChainInfo.giftPkgInfos.get(index);

        ViewGroup.LayoutParams layoutParams = tv_gold.getLayoutParams();
        tv_gold.getPaint().setTextSize(KGGiftStore.realSizeF(50));
        CharSequence goldText = UIUtil.getText(tv_gold.getContext(), R.string.kg_gift_store__gold);
        // Util.formatGold receives the package's gold plus the localized gold word followed by "
        // +".
        String gold = Util.formatGold(info.gold, goldText + " +");
        TvUtil.autoFitText(tv_gold, gold, layoutParams.width, layoutParams.height);
        // The shadow takes the size tv_gold ended with after fitting, so both draw the same string
        // at the same size and stay overlaid.
        tv_gold_shadow.getPaint().setTextSize(tv_gold.getTextSize());
        tv_gold_shadow.setText(gold);

        layoutParams = tv_discount.getLayoutParams();
        // The discount is shown as the raw number plus a percent sign, so 40 becomes "40%". The
        // shadow copies the fitted size the same way as the gold text.
        String text = info.discount + "%";
        tv_discount.getPaint().setTextSize(KGGiftStore.realSizeF(25));
        TvUtil.autoFitText(tv_discount, text, layoutParams.width, layoutParams.height);
        tv_discount_shadow.getPaint().setTextSize(tv_discount.getTextSize());
        tv_discount_shadow.setText(text);

        layoutParams = tv_bonus.getLayoutParams();
        tv_bonus.getPaint().setTextSize(KGGiftStore.realSizeF(20));
        TvUtil.autoFitText(tv_bonus, info.bonusGold(), layoutParams.width, layoutParams.height);

        BigGiftPkgPropAdapter adapter = (BigGiftPkgPropAdapter) rv_props.getAdapter();
        // Replaces the prop list with the selected package's items and redraws the whole list.
        adapter.updateAllData(info.giftPkgItemInfos);
        adapter.notifyDataSetChanged();

        layoutParams = tv_original_price.getLayoutParams();
        tv_original_price.getPaint().setTextSize(KGGiftStore.realSizeF(24));
        TvUtil.autoFitText(tv_original_price, info.originalPrice(), layoutParams.width, layoutParams.height);
        layoutParams = tv_price.getLayoutParams();
        tv_price.getPaint().setTextSize(KGGiftStore.realSizeF(24));
        TvUtil.autoFitText(tv_price, info.price(), layoutParams.width, layoutParams.height);

        // The time row and arrows update at once on a package change instead of waiting for the
        // next tick.
        handleTimeAndCount(info, mChainInfo.endTime);
        handleArrowVisibility(mChainInfo);
    }

    @Override
    public boolean isActivityView() {
        return false;
    }
}
