/*
 * Builds one large gift-package card entirely in code as a RecyclerView holder and fills it from a
 * GiftPkgChainInfo. The constructor creates every child view once, sizing each through
 * KGGiftStore.realSize and placing it relative to the background image, the gold panel or the
 * price row. bindHolder with only the chain draws either the front, which shows prices, discount,
 * gold, bonus, arrows, countdown, label, images and the item list, or the back, which is a
 * description panel that showDesc creates on first use. The payload overload does partial updates:
 * it flips between front and description with a 200 ms fade, or refreshes only the countdown line.
 * The holder registers itself as the click listener for the question mark, price button, arrows
 * and description back button.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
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

import com.lorlabex.giftstore.KGConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.giftstore.utils.Util;
import com.lorlabex.giftstore.views.KGGiftStoreView;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

/**
 * Holds references to the views built in the constructor so each bind only changes text, images
 * and visibility and never adds children again, apart from the description overlay added once by
 * showDesc.
 */
public final class BigGiftPkgHolder extends KGHolder<BigGiftPkgHolder> implements View.OnClickListener {


    /**
     * Back button of the description panel; it stays null until showDesc first runs, so each
     * front-side path checks it for null before hiding it.
     */
    public        ImageView             iv_desc_back;
    private final RelativeLayout        item;
    private final ImageView             iv_bg;
    private final GifImageView          iv_banner;
    /**
     * Shown on the front only when the chain has a non-empty desc, since that text is what the
     * back side displays.
     */
    public  final View                  v_question_mark;
    private final ImageView             iv_discount;
    private final TextView              tv_discount_shadow;
    private final TextView              tv_discount;
    private final TextView              tv_gift_pkg_chain_name;
    private final TextView              tv_gold_shadow;
    private final TextView              tv_gold;
    private final TextView              tv_bonus;
    private final TextView              tv_original_price;
    private final TextView              tv_price;
    private final ImageView             iv_time;
    /**
     * Price button; its left half shows the struck-out original price and its right half the
     * current price.
     */
    public  final RelativeLayout        rl_price_btn;
    private final TextView              tv_time_and_count;
    /**
     * Both arrows start INVISIBLE; handleLeftAndRightArrow shows them only for chains that allow
     * paging, and only when there is a package on that side.
     */
    public  final ImageView             iv_left_arrow;
    public  final ImageView             iv_right_arrow;
    /**
     * Lists the items of the current package; bindHolder replaces its data on every front-side
     * bind.
     */
    private final BigGiftPkgPropAdapter adapter;
    private final ImageView             iv_label_icon;
    private final TextView              tv_label;
    /**
     * Reused buffer for the countdown and limit text; handleTimeAndCount clears it at the start of
     * each call, so no text carries over from an earlier bind.
     */
    private final StringBuilder         timeAndCount;
    /**
     * Description overlay, created lazily by showDesc together with iv_desc_back and kept for
     * later binds.
     */
    private       TextView              tv_desc;

    /**
     * The item view must already carry LayoutParams with concrete pixel sizes, because its width
     * and height are read and subtracted from below; a null LayoutParams would throw here.
     */
    BigGiftPkgHolder(View itemView) {
        super(itemView);

        this.item = (RelativeLayout) itemView;

        Context ctx = itemView.getContext();
        // Worked example: with an item 1000 wide and a scale where realSize(26) is 26, iv_bg
        // becomes 974 wide with a 26 left margin, so its right edge meets the item's right edge.
        int width = item.getLayoutParams().width;
        int height = item.getLayoutParams().height;

        final Typeface font = TypefaceManager.getCalistBFont();
        // -- bg
        int marginLeft = KGGiftStore.realSize(26);
        // marginTop is added to the top margins of most parent-aligned children so that they line
        // up with the top of iv_bg instead of the top of the item.
        int marginTop = KGGiftStore.realSize(20);
        iv_bg = new ImageView(ctx);
        iv_bg.setId(VTools.getId());
        iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        // Leaving the top-left strip free lets the banner and the label icon stick out past the
        // card's corner.
        RelativeLayout.LayoutParams iv_bg_layout_params = new RelativeLayout.LayoutParams(width - marginLeft, height - marginTop);
        iv_bg_layout_params.leftMargin = marginLeft;
        iv_bg_layout_params.topMargin = marginTop;
        item.addView(iv_bg, iv_bg_layout_params);

        // -- banner
        iv_banner = new GifImageView(ctx);
        iv_banner.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams iv_banner_layout_params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(480), KGGiftStore.realSize(480));
        iv_banner_layout_params.topMargin = KGGiftStore.realSize(30);
        // The negative margin moves the banner 20 units further left than iv_bg's left edge, into
        // the free strip.
        iv_banner_layout_params.leftMargin = -KGGiftStore.realSize(20);
        iv_banner_layout_params.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        iv_banner_layout_params.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        item.addView(iv_banner, iv_banner_layout_params);

        // -- 问号
        int side = KGGiftStore.realSize(32);
        v_question_mark = new View(ctx);
        RelativeLayout.LayoutParams v_question_mark_layout_params = new RelativeLayout.LayoutParams(side, side);
        v_question_mark_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        v_question_mark_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        v_question_mark_layout_params.rightMargin = KGGiftStore.realSize(66);
        // The question mark sits 66 units in from the right edge and 16 units below the top of
        // iv_bg.
        v_question_mark_layout_params.topMargin = KGGiftStore.realSize(16) + marginTop;
        item.addView(v_question_mark, v_question_mark_layout_params);
        // The asset is decoded at the view's own layout size.
        ImgLoader.load("android_asset://kg-gift-store/sdk__question_mark.png").size(v_question_mark_layout_params.width, v_question_mark_layout_params.height).asDrawable().into(v_question_mark);
        // Clicks on the question mark go to this holder's onClick.
        v_question_mark.setOnClickListener(this);

        // -- discount
        iv_discount = new ImageView(ctx);
        iv_discount.setId(VTools.getId());
        RelativeLayout.LayoutParams iv_discount_layout_params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(93), KGGiftStore.realSize(93));
        iv_discount_layout_params.topMargin = KGGiftStore.realSize(45) + marginTop;
        // With ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP, these margins place the discount badge 295
        // units right of and 45 units below iv_bg's top-left corner.
        iv_discount_layout_params.leftMargin = KGGiftStore.realSize(295) + marginLeft;
        iv_discount_layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iv_discount_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        item.addView(iv_discount, iv_discount_layout_params);

        // -- tv_discount
        int discountPadding = KGGiftStore.realSize(10);
        tv_discount_shadow = new TextView(ctx);
        tv_discount_shadow.setId(VTools.getId());
        // The shadow text and the coloured text both use this padding, which keeps the rotated
        // text inside the 93-unit square badge.
        tv_discount_shadow.setPadding(discountPadding, discountPadding, discountPadding, discountPadding);
        tv_discount_shadow.setGravity(Gravity.CENTER);
        tv_discount_shadow.setSingleLine();
        tv_discount_shadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(35));
        // Tilts the percentage by 20 degrees anticlockwise; tv_discount copies this rotation so
        // that the two layers stay on top of each other.
        tv_discount_shadow.setRotation(-20);
        tv_discount_shadow.setTypeface(font);
        // tv_discount_shadow draws the shadowed layer; tv_discount is added after it and so draws
        // above it with the gradient fill.
        tv_discount_shadow.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams tv_discount_layout_params = new RelativeLayout.LayoutParams(iv_discount_layout_params.width, iv_discount_layout_params.height);
        tv_discount_layout_params.addRule(RelativeLayout.ALIGN_LEFT, iv_discount.getId());
        tv_discount_layout_params.addRule(RelativeLayout.ALIGN_TOP, iv_discount.getId());
        item.addView(tv_discount_shadow, tv_discount_layout_params);

        // Every metric is copied from the shadow view so the two text layers match pixel for
        // pixel.
        tv_discount = new TextView(ctx);
        tv_discount.setPadding(tv_discount_shadow.getPaddingLeft(), tv_discount_shadow.getPaddingTop(), tv_discount_shadow.getPaddingRight(), tv_discount_shadow.getPaddingBottom());
        tv_discount.setGravity(Gravity.CENTER);
        tv_discount.setSingleLine();
        tv_discount.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_discount_shadow.getTextSize());
        tv_discount.setRotation(tv_discount_shadow.getRotation());
        tv_discount.setTypeface(tv_discount_shadow.getTypeface());
        tv_discount.setTextColor(Color.rgb(255, 185, 110));
        RelativeLayout.LayoutParams tv_discount_top_layout_params = new RelativeLayout.LayoutParams(tv_discount_layout_params.width, tv_discount_layout_params.height);
        tv_discount_top_layout_params.addRule(RelativeLayout.ALIGN_LEFT, tv_discount_shadow.getId());
        tv_discount_top_layout_params.addRule(RelativeLayout.ALIGN_TOP, tv_discount_shadow.getId());
        item.addView(tv_discount, tv_discount_top_layout_params);

        int[] discountColors = {Color.rgb(255, 255, 162), Color.rgb(255, 185, 110)};
        float[] discountPositions = {0.f, 0.3f};
        // The gradient runs from y 0 to the view height less one padding, and it blends over only
        // the first 30 percent of that length. Example: height 93 and padding 10 give a span of
        // 83, so the text turns from pale yellow to orange over the top 24.9 units, and CLAMP
        // keeps it orange below that.
        LinearGradient discountGradient = new LinearGradient(0, 0, 0, tv_discount_top_layout_params.height - discountPadding, discountColors, discountPositions, Shader.TileMode.CLAMP);
        tv_discount.getPaint().setShader(discountGradient);


        // -- 名称
        tv_gift_pkg_chain_name = new TextView(ctx);
        tv_gift_pkg_chain_name.setId(VTools.getId());
        tv_gift_pkg_chain_name.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        tv_gift_pkg_chain_name.setSingleLine();
        tv_gift_pkg_chain_name.setTextColor(Color.rgb(255, 255, 163));
        tv_gift_pkg_chain_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(30));
        // The name uses a font loaded from the asset fonts/CALIST.TTF, not the shared font from
        // TypefaceManager used by the other labels.
        tv_gift_pkg_chain_name.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/CALIST.TTF"));
        tv_gift_pkg_chain_name.setShadowLayer(0.5f, 0.75f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        // The name is 280 by 40 units and starts 420 units right of and 15 units below iv_bg's
        // top-left corner; bindHolder fits the text into exactly this box.
        RelativeLayout.LayoutParams tv_gift_pkg_chain_name_layout_params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(280), KGGiftStore.realSize(40));
        tv_gift_pkg_chain_name_layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tv_gift_pkg_chain_name_layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tv_gift_pkg_chain_name_layout_params.topMargin = KGGiftStore.realSize(15) + marginTop;
        tv_gift_pkg_chain_name_layout_params.leftMargin = KGGiftStore.realSize(420) + marginLeft;
        item.addView(tv_gift_pkg_chain_name, tv_gift_pkg_chain_name_layout_params);

        // -- gold bg
        ImageView iv_gold_bg = new ImageView(ctx);
        iv_gold_bg.setId(VTools.getId());
        RelativeLayout.LayoutParams iv_gold_bg_layout_params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(400), KGGiftStore.realSize(270));
        iv_gold_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_gold_bg_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iv_gold_bg_layout_params.topMargin = marginTop + KGGiftStore.realSize(145);
        iv_gold_bg_layout_params.rightMargin = KGGiftStore.realSize(5);
        item.addView(iv_gold_bg, iv_gold_bg_layout_params);
        // A translucent black panel behind the item list; tv_gold, tv_bonus and the RecyclerView
        // are aligned to its edges.
        iv_gold_bg.setBackgroundColor(Color.parseColor("#40000000"));

        // gold
        tv_gold_shadow = new TextView(ctx);
        tv_gold_shadow.setId(VTools.getId());
        tv_gold_shadow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        tv_gold_shadow.setSingleLine();
        tv_gold_shadow.setTypeface(font);
        tv_gold_shadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(50));
        tv_gold_shadow.setTextColor(KGGiftStoreViewImpl.SHADOW_COLOR);
        // tv_discount_layout_params never receives a right margin, so that term is 0. Example: 400
        // - 93 - 0 gives a gold text box 307 units wide.
        int goldWidth = iv_gold_bg_layout_params.width - tv_discount_layout_params.width - tv_discount_layout_params.rightMargin;
        RelativeLayout.LayoutParams tv_gold_shadow_params = new RelativeLayout.LayoutParams(goldWidth, KGGiftStore.realSize(65));
        // The negative bottom margin lets the gold text box overlap 5 units into whatever is laid
        // out below it.
        tv_gold_shadow_params.bottomMargin = -KGGiftStore.realSize(5);
        tv_gold_shadow_params.addRule(RelativeLayout.ALIGN_LEFT, iv_gold_bg.getId());
        // The gold text hangs below the name and lines up with the left edge of the gold panel.
        tv_gold_shadow_params.addRule(RelativeLayout.BELOW, tv_gift_pkg_chain_name.getId());
        item.addView(tv_gold_shadow, tv_gold_shadow_params);
        tv_gold_shadow.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);

        tv_gold = new TextView(ctx);
        tv_gold.setId(VTools.getId());
        tv_gold.setGravity(tv_gold_shadow.getGravity());
        tv_gold.setSingleLine();
        tv_gold.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_gold_shadow.getTextSize());
        tv_gold.setTypeface(tv_gold_shadow.getTypeface());
        tv_gold.setTextColor(Color.parseColor("#fdea63"));
        tv_gold.setPadding(tv_gold_shadow.getPaddingLeft(), tv_gold_shadow.getPaddingTop(), tv_gold_shadow.getPaddingRight(), tv_gold_shadow.getPaddingBottom());
        // tv_gold takes the same size as the shadow and is aligned to its top-left corner, so it
        // covers the shadow exactly.
        RelativeLayout.LayoutParams tv_gold_params = new RelativeLayout.LayoutParams(tv_gold_shadow_params.width, tv_gold_shadow_params.height);
        tv_gold_params.addRule(RelativeLayout.ALIGN_LEFT, tv_gold_shadow.getId());
        tv_gold_params.addRule(RelativeLayout.ALIGN_TOP, tv_gold_shadow.getId());
        item.addView(tv_gold, tv_gold_params);

        int[] goldColors = {Color.parseColor("#fdea63"), Color.parseColor("#e2b63e")};
        float[] goldPositions = {0.f, 0.65f};
        // The gold gradient runs over the full 65-unit height, turning from light to dark gold
        // over the top 65 percent and then clamping.
        LinearGradient goldGradient = new LinearGradient(0, 0, 0, tv_gold_params.height, goldColors, goldPositions, Shader.TileMode.CLAMP);
        tv_gold.getPaint().setShader(goldGradient);

        // bonus
        int bonus_gold_margin_ver = KGGiftStore.realSize(5);
        int bonus_gold_margin_hor = KGGiftStore.realSize(5);
        // The bonus line is as wide as the gold panel and is centred in it.
        int bonus_gold_width = iv_gold_bg_layout_params.width;
        int bonus_gold_height = KGGiftStore.realSize(30);
        tv_bonus = new TextView(ctx);
        tv_bonus.setId(VTools.getId());
        tv_bonus.setGravity(Gravity.CENTER);
        tv_bonus.setTextColor(Color.parseColor("#dfd6ba"));
        tv_bonus.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        tv_bonus.setPadding(bonus_gold_margin_hor, bonus_gold_margin_ver, bonus_gold_margin_hor, bonus_gold_margin_ver);
        RelativeLayout.LayoutParams tv_bonus_params = new RelativeLayout.LayoutParams(bonus_gold_width, bonus_gold_height);
        // Placing the bonus line below the gold shadow keeps it under the gold amount even after
        // that text has been resized.
        tv_bonus_params.addRule(RelativeLayout.BELOW, tv_gold_shadow.getId());
        tv_bonus_params.addRule(RelativeLayout.ALIGN_LEFT, iv_gold_bg.getId());
        item.addView(tv_bonus, tv_bonus_params);

        // -- 价格按钮
        int rl_price_btn_width = KGGiftStore.realSize(280);
        int rl_price_btn_height = KGGiftStore.realSize(54);
        int iv_arrow_width = KGGiftStore.realSize(40);
        int iv_arrow_height = KGGiftStore.realSize(40);
        int relativeLayout_margin = KGGiftStore.realSize(30);
        RelativeLayout priceRow = new RelativeLayout(ctx);
        priceRow.setId(VTools.getId());
        // Worked width: 2 * 40 for the arrows + 2 * 30 for the gaps + 280 for the button gives a
        // row 420 units wide. The arrows hug the row's edges and the button is centred, so each
        // gap comes out at 30.
        RelativeLayout.LayoutParams priceRowLp = new RelativeLayout.LayoutParams(iv_arrow_width * 2 + relativeLayout_margin * 2 + rl_price_btn_width, rl_price_btn_height);
        priceRowLp.rightMargin = KGGiftStore.realSize(5);
        priceRowLp.bottomMargin = KGGiftStore.realSize(45);
        priceRowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceRowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        item.addView(priceRow, priceRowLp);

        rl_price_btn = new RelativeLayout(ctx);
        RelativeLayout.LayoutParams price_btn_params = new RelativeLayout.LayoutParams(rl_price_btn_width, rl_price_btn_height);
        price_btn_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        priceRow.addView(rl_price_btn, price_btn_params);
        // The button art is decoded at the button size and used as its drawable.
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png").asDrawable().size(rl_price_btn_width, rl_price_btn_height).into(rl_price_btn);
        // Clicks on the price button go to this holder's onClick.
        rl_price_btn.setOnClickListener(this);

        // Each price takes half the button less 15 units. Example: 280 / 2 = 140, so each text box
        // is 125 wide.
        int rl_width = rl_price_btn_width / 2;

        tv_original_price = new TextView(ctx);
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(24));
        tv_original_price.setTextColor(Color.rgb(253, 246, 229));
        tv_original_price.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_original_price.setTypeface(font);
        // The original price sits in the left half, 10 units in from the button's left edge.
        RelativeLayout.LayoutParams tv_original_price_params = new RelativeLayout.LayoutParams(rl_width - KGGiftStore.realSize(15), KGGiftStore.realSize(42));
        tv_original_price_params.leftMargin = KGGiftStore.realSize(10);
        tv_original_price_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tv_original_price_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_btn.addView(tv_original_price, tv_original_price_params);

        // A red cross image has the same size and margin as the original price and is added after
        // it, so it draws over the old price to strike it out.
        ImageView iv_cross = new ImageView(ctx);
        RelativeLayout.LayoutParams iv_cross_param = new RelativeLayout.LayoutParams(tv_original_price_params.width, tv_original_price_params.height);
        iv_cross_param.leftMargin = tv_original_price_params.leftMargin;
        iv_cross_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iv_cross_param.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_btn.addView(iv_cross, iv_cross_param);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png").asDrawable().size(iv_cross_param.width, iv_cross_param.height).into(iv_cross);


        tv_price = new TextView(ctx);
        tv_price.setSingleLine();
        tv_price.setGravity(Gravity.CENTER);
        tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(24));
        tv_price.setTextColor(Color.rgb(253, 246, 229));
        tv_price.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_price.setTypeface(font);
        RelativeLayout.LayoutParams tv_price_params = new RelativeLayout.LayoutParams(rl_width - KGGiftStore.realSize(15), KGGiftStore.realSize(45));
        // Mirrors the original price's left inset on the right side, so the two prices are placed
        // symmetrically in the button.
        tv_price_params.rightMargin = tv_original_price_params.leftMargin;
        tv_price_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv_price_params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_btn.addView(tv_price, tv_price_params);


        iv_left_arrow = new ImageView(ctx);
        // The arrows stay hidden, with no image, until handleLeftAndRightArrow first shows them;
        // the drawable is loaded then.
        iv_left_arrow.setVisibility(View.INVISIBLE);
        iv_left_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams iv_left_arrow_layoutParams = new RelativeLayout.LayoutParams(iv_arrow_width, iv_arrow_height);
        iv_left_arrow_layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iv_left_arrow_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        priceRow.addView(iv_left_arrow, iv_left_arrow_layoutParams);
        iv_left_arrow.setOnClickListener(this);


        iv_right_arrow = new ImageView(ctx);
        iv_right_arrow.setVisibility(View.INVISIBLE);
        iv_right_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams iv_right_arrow_layoutParams = new RelativeLayout.LayoutParams(iv_arrow_width, iv_arrow_height);
        iv_right_arrow_layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iv_right_arrow_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceRow.addView(iv_right_arrow, iv_right_arrow_layoutParams);
        iv_right_arrow.setOnClickListener(this);


        int tv_time_height = KGGiftStore.realSize(35);

        RelativeLayout timeRow = new RelativeLayout(ctx);
        timeRow.setId(VTools.getId());

        // Aligning the row to the price row's top and adding a top margin equal to that row's
        // height puts the time row directly beneath the price button row.
        RelativeLayout.LayoutParams timeRowLp = new RelativeLayout.LayoutParams(priceRowLp.width, tv_time_height);
        timeRowLp.addRule(RelativeLayout.ALIGN_LEFT, priceRow.getId());
        timeRowLp.addRule(RelativeLayout.ALIGN_TOP, priceRow.getId());
        timeRowLp.topMargin = priceRowLp.height;
        item.addView(timeRow, timeRowLp);

        // -- 时间或者限量
        tv_time_and_count = new TextView(ctx);
        tv_time_and_count.setId(VTools.getId());
        // The left padding equals the row height, which leaves a square space where the hourglass
        // icon, also tv_time_height on each side, is laid over the text view's left end.
        tv_time_and_count.setPadding(tv_time_height, 0, 0, 0);
        tv_time_and_count.setGravity(Gravity.CENTER);
        tv_time_and_count.setSingleLine();
        tv_time_and_count.setTextColor(Color.parseColor("#78c83c"));
        tv_time_and_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(23));
        tv_time_and_count.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/CALIST.TTF"));
        tv_time_and_count.setShadowLayer(0.5f, 0.75f, KGGiftStore.realSizeF(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // The width wraps the text and the view is centred in the row, so the pill background
        // grows with the countdown text.
        RelativeLayout.LayoutParams tv_time_and_count_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tv_time_height);
        tv_time_and_count_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        timeRow.addView(tv_time_and_count, tv_time_and_count_layoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png").size(tv_time_and_count_layoutParams.width, tv_time_and_count_layoutParams.height).asDrawable().into(tv_time_and_count);

        iv_time = new ImageView(ctx);
        iv_time.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams iv_time_layoutParams = new RelativeLayout.LayoutParams(tv_time_height, tv_time_height);
        // The icon follows tv_time_and_count's left edge, so it moves as the centred text changes
        // width.
        iv_time_layoutParams.addRule(RelativeLayout.ALIGN_LEFT, tv_time_and_count.getId());
        iv_time_layoutParams.addRule(RelativeLayout.ALIGN_TOP, tv_time_and_count.getId());
        timeRow.addView(iv_time, iv_time_layoutParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__hourglass_icon.png").size(iv_time_layoutParams.width, iv_time_layoutParams.height).into(iv_time);


        // -- 道具列表
        RecyclerView rv = new RecyclerView(ctx);
        rv.setId(VTools.getId());
        // The list has a fixed size, no item animation and no overscroll glow, so replacing its
        // data redraws the rows in place.
        rv.setHasFixedSize(true);
        rv.setItemAnimator(null);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false));
        int rv_leftAndRight_margin = KGGiftStore.realSize(10);
        int rv_width = iv_gold_bg_layout_params.width - rv_leftAndRight_margin;
        // Example with 400 for the gold panel: 400 - 10 - 5 gives a list 385 wide and 265 high,
        // aligned to the panel's top and right edges with 10-unit side margins.
        RelativeLayout.LayoutParams rv_layoutParams = new RelativeLayout.LayoutParams(rv_width - KGGiftStore.realSize(5), KGGiftStore.realSize(265));
        rv_layoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_gold_bg.getId());
        rv_layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, iv_gold_bg.getId());
        rv_layoutParams.rightMargin = rv_leftAndRight_margin;
        rv_layoutParams.leftMargin = rv_leftAndRight_margin;
        item.addView(rv, rv_layoutParams);


        int item_margin_hor = KGGiftStore.realSize(5);
        // Each row is the list width less 5 units on each side. Example: 385 - 10 = 375.
        int item_width = rv_layoutParams.width - item_margin_hor * 2;
        int item_height = KGGiftStore.realSize(56);
        adapter = new BigGiftPkgPropAdapter(item_width, item_height);
        rv.setAdapter(adapter);
        // The tap handler does not use the bound chain. It looks the chain up again in the global
        // config, using the current tab and this holder's layout position, so that position must
        // match the chain's index in tabInfo.giftPkgChainInfos.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder viewHolder, View itemView, int position) {
                KGConfig config = KGGiftStore.get().getConfig();
                TabInfo tabInfo = config.tabInfos().get(config.currentTabIndex);
                // 获取当前的礼包链信息
                GiftPkgChainInfo giftPkgChainInfo = tabInfo.giftPkgChainInfos.get(getLayoutPosition());
                // 获取当前的礼包信息
                GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
                // Finds the tapped row's position in window coordinates and moves x to its right
                // edge, so the item details open beside the row.
                int[] loc = new int[2];
                itemView.getLocationInWindow(loc);
                loc[0] += itemView.getWidth();
                KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                // The adapter's position indexes the current package's giftPkgItemInfos, which are
                // the same list that bindHolder passed to the adapter.
                Util.showPropDetailsView(giftStoreView, loc, giftPkgInfo.giftPkgItemInfos.get(position));
            }
        });


        // The negative margin pulls the label badge 6 units up and left past iv_bg's top-left
        // corner.
        int label_margin = -KGGiftStore.realSize(6);
        iv_label_icon = new ImageView(ctx);
        iv_label_icon.setId(VTools.getId());
        iv_label_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        int labelWidthAndHeight = KGGiftStore.realSize(68);
        RelativeLayout.LayoutParams iv_label_icon_layoutParams = new RelativeLayout.LayoutParams(labelWidthAndHeight, labelWidthAndHeight);
        iv_label_icon_layoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        iv_label_icon_layoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        iv_label_icon_layoutParams.topMargin = label_margin;
        iv_label_icon_layoutParams.leftMargin = label_margin;
        item.addView(iv_label_icon, iv_label_icon_layoutParams);

        // The label text has the same square as the icon and is aligned to it, so it prints on top
        // of the badge image.
        tv_label = new TextView(ctx);
        tv_label.setGravity(Gravity.CENTER);

        tv_label.setTextColor(Color.rgb(255, 255, 54));
        tv_label.setSingleLine();
        tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_label.setTypeface(font);
        RelativeLayout.LayoutParams tv_label_layoutParams = new RelativeLayout.LayoutParams(labelWidthAndHeight, labelWidthAndHeight);
        tv_label_layoutParams.addRule(RelativeLayout.ALIGN_LEFT, iv_label_icon.getId());
        tv_label_layoutParams.addRule(RelativeLayout.ALIGN_TOP, iv_label_icon.getId());
        item.addView(tv_label, tv_label_layoutParams);

        // Allocated once here and reused by every handleTimeAndCount call.
        timeAndCount = new StringBuilder();
    }


    /**
     * On the first call this builds the description overlay and its back button and adds them over
     * the card. Later calls only set the text and visibility. Either way it hides the label icon
     * and leaves the back button's visibility to the caller.
     */
    private void showDesc(String desc) {
        if (tv_desc == null) {
            Context ctx = itemView.getContext();
            tv_desc = new TextView(ctx);
            int padding_h = KGGiftStore.realSize(25);
            int padding_top = KGGiftStore.realSize(44);
            int padding_bottom = KGGiftStore.realSize(30);
            tv_desc.setPadding(padding_h, padding_top, padding_h, padding_bottom);
            tv_desc.setTextColor(Color.rgb(226, 214, 172));
            tv_desc.setGravity(Gravity.START);
            tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
            // Lets a description longer than the fixed-size box scroll inside it.
            tv_desc.setMovementMethod(ScrollingMovementMethod.getInstance());
            // The overlay copies iv_bg's size and margins, so it covers exactly the card
            // background. It is added after every other child, so it draws above them.
            RelativeLayout.LayoutParams iv_bg_layout_params = (RelativeLayout.LayoutParams) iv_bg.getLayoutParams();
            RelativeLayout.LayoutParams tv_desc_params = new RelativeLayout.LayoutParams(iv_bg_layout_params.width, iv_bg_layout_params.height);
            tv_desc_params.leftMargin = iv_bg_layout_params.leftMargin;
            tv_desc_params.rightMargin = iv_bg_layout_params.rightMargin;
            tv_desc_params.topMargin = iv_bg_layout_params.topMargin;
            tv_desc_params.bottomMargin = iv_bg_layout_params.bottomMargin;
            item.addView(tv_desc, tv_desc_params);
            ImgLoader.load("android_asset://kg-gift-store/sdk__big_gift_desc_bg.png").size(tv_desc_params.width, tv_desc_params.height).asDrawable().into(tv_desc);

            // desc back btn
            iv_desc_back = new ImageView(ctx);
            iv_desc_back.setOnClickListener(this);
            iv_desc_back.setScaleType(ImageView.ScaleType.FIT_XY);
            // The back button starts hidden; both callers of showDesc make it visible afterwards,
            // either at once or when the fade-in ends.
            iv_desc_back.setVisibility(View.INVISIBLE);
            iv_desc_back.setBackground(null);
            int descBackBtnAllMargin = KGGiftStore.realSize(10);
            iv_desc_back.setPadding(descBackBtnAllMargin, descBackBtnAllMargin, descBackBtnAllMargin, descBackBtnAllMargin);
            int descBackBtnSide = KGGiftStore.realSize(54);
            RelativeLayout.LayoutParams iv_desc_back_params = new RelativeLayout.LayoutParams(descBackBtnSide, descBackBtnSide);
            // iv_bg has no right margin, so this works out to minus 5 units and moves the button
            // slightly past the right edge. Its top sits 5 units above iv_bg's top.
            iv_desc_back_params.rightMargin = iv_bg_layout_params.rightMargin - KGGiftStore.realSize(5);
            iv_desc_back_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iv_desc_back_params.topMargin = iv_bg_layout_params.topMargin - KGGiftStore.realSize(5);
            item.addView(iv_desc_back, iv_desc_back_params);
            // Only a width is given to the loader for this icon.
            ImgLoader.load("android_asset://kg-gift-store/sdk__desc_back.png").size(iv_desc_back_params.width).into(iv_desc_back);
        }

        // The description is parsed as HTML, so tags in desc format the text instead of showing as
        // literal text.
        tv_desc.setText(Html.fromHtml(desc));
        if (tv_desc.getVisibility() != View.VISIBLE) {
            tv_desc.setVisibility(View.VISIBLE);
        }

        if (iv_label_icon.getVisibility() == View.VISIBLE) {
            iv_label_icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses the side of the card from isFront. The front path needs curGiftPkgIndex to be a
     * valid index into giftPkgInfos, because the current package is fetched by that index and a
     * bad index throws from List.get.
     */
    void bindHolder(GiftPkgChainInfo giftPkgChainInfo) {
        // A reused holder may still show the description from another chain, so the front path
        // first hides the overlay and its back button and restores the banner.
        if (giftPkgChainInfo.isFront) {
            if (tv_desc != null && tv_desc.getVisibility() == View.VISIBLE) {
                tv_desc.setVisibility(View.INVISIBLE);
            }
            if (iv_desc_back != null && iv_desc_back.getVisibility() == View.VISIBLE) {
                iv_desc_back.setVisibility(View.INVISIBLE);
            }

            if (iv_banner.getVisibility() != View.VISIBLE) {
                iv_banner.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(giftPkgChainInfo.desc)) {
                if (v_question_mark.getVisibility() == View.VISIBLE) {
                    v_question_mark.setVisibility(View.INVISIBLE);
                }
            } else {
                if (v_question_mark.getVisibility() != View.VISIBLE) {
                    v_question_mark.setVisibility(View.VISIBLE);
                }
            }
            // Every price, gold, bonus, discount and item field below comes from this one current
            // package, so paging only means changing curGiftPkgIndex and binding again.
            GiftPkgInfo giftBagInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);

            handleLeftAndRightArrow(giftPkgChainInfo);

            handleTimeAndCount(giftBagInfo, giftPkgChainInfo.endTime);


            // The paint is reset to the base size first, so each fit starts from the same size and
            // not from whatever size an earlier bind left behind; the same reset comes before
            // every autoFitText call below.
            tv_gift_pkg_chain_name.getPaint().setTextSize(KGGiftStore.realSizeF(30));
            TvUtil.autoFitText(tv_gift_pkg_chain_name,
                    giftPkgChainInfo.name,
                    tv_gift_pkg_chain_name.getLayoutParams().width,
                    tv_gift_pkg_chain_name.getLayoutParams().height);

            tv_original_price.getPaint().setTextSize(KGGiftStore.realSizeF(24));
            TvUtil.autoFitText(tv_original_price,
                    giftBagInfo.originalPrice(),
                    tv_original_price.getLayoutParams().width,
                    tv_original_price.getLayoutParams().height);

            tv_price.getPaint().setTextSize(KGGiftStore.realSizeF(24));
            TvUtil.autoFitText(tv_price,
                    giftBagInfo.price(),
                    tv_price.getLayoutParams().width,
                    tv_price.getLayoutParams().height);

            // Example: a discount of 30 becomes the text "30%".
            String text = giftBagInfo.discount + "%";
            tv_discount.getPaint().setTextSize(KGGiftStore.realSizeF(35));
            TvUtil.autoFitText(tv_discount,
                    text,
                    tv_discount.getLayoutParams().width,
                    tv_discount.getLayoutParams().height);
            // The shadow layer takes the size that fitting chose for tv_discount, so the two
            // layers stay aligned.
            tv_discount_shadow.getPaint().setTextSize(tv_discount.getTextSize());
            tv_discount_shadow.setText(text);

            // 金币
            tv_gold.getPaint().setTextSize(KGGiftStore.realSizeF(50));
            // The gold symbol comes from string resources and is joined with " +" to form the
            // prefix passed to Util.formatGold.
            CharSequence gold_symbol = UIUtil.getText(tv_gold.getContext(), R.string.kg_gift_store__gold);
            String goldStr = Util.formatGold(giftBagInfo.gold, gold_symbol + " +");
            TvUtil.autoFitText(tv_gold,
                    goldStr,
                    tv_gold.getLayoutParams().width,
                    tv_gold.getLayoutParams().height);
            // As with the discount, the gold shadow copies the fitted size and the same string.
            tv_gold_shadow.getPaint().setTextSize(tv_gold.getTextSize());
            tv_gold_shadow.setText(goldStr);

            tv_bonus.getPaint().setTextSize(KGGiftStore.realSizeF(20));
            TvUtil.autoFitText(tv_bonus,
                    giftBagInfo.bonusGold(),
                    tv_bonus.getLayoutParams().width,
                    tv_bonus.getLayoutParams().height);

            if (TextUtils.isEmpty(giftPkgChainInfo.label)) {
                // The description hides the icon alone, so the text decides.
                if (tv_label.getVisibility() == View.VISIBLE) {
                    iv_label_icon.setVisibility(View.INVISIBLE);
                    tv_label.setVisibility(View.INVISIBLE);
                }
            } else {
                if (iv_label_icon.getVisibility() != View.VISIBLE) {
                    iv_label_icon.setVisibility(View.VISIBLE);
                    tv_label.setVisibility(View.VISIBLE);
                }
                // The label image loads on every bind, as a reused holder may show another chain.
                ImgLoader.load(ImgToUrl.keyToUrl(giftPkgChainInfo.bigLabel()))
                        .setCustomKey(giftPkgChainInfo.bigLabel())
                        .placeholder("android_asset://kg-gift-store/sdk__big_label.png")
                        .error("android_asset://kg-gift-store/sdk__big_label.png")
                        .size(iv_label_icon.getLayoutParams().width, iv_label_icon.getLayoutParams().height)
                        .into(iv_label_icon);
                // The label is fitted into 65 units of width instead of the full 68-unit box,
                // which leaves a small inset inside the badge.
                tv_label.getPaint().setTextSize(KGGiftStore.realSizeF(22));
                TvUtil.autoFitText(tv_label,
                        giftPkgChainInfo.label,
                        KGGiftStore.realSize(65),
                        tv_label.getLayoutParams().height);
            }


            // Each remote image loads from the URL built from its key, caches under that key, and
            // shows a bundled asset both while loading and on failure.
            String bigBg = giftPkgChainInfo.bigBg();
            ImgLoader.load(ImgToUrl.keyToUrl(bigBg))
                    .setCustomKey(bigBg)
                    .placeholder("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                    .error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                    .size(iv_bg.getLayoutParams().width, iv_bg.getLayoutParams().height)
                    .into(iv_bg);

            String bigDiscountTag = giftPkgChainInfo.bigDiscountTag();
            ImgLoader.load(ImgToUrl.keyToUrl(bigDiscountTag))
                    .setCustomKey(bigDiscountTag)
                    .placeholder("android_asset://kg-gift-store/sdk__discount_bg.png")
                    .error("android_asset://kg-gift-store/sdk__discount_bg.png")
                    .size(iv_discount.getLayoutParams().width, iv_discount.getLayoutParams().height)
                    .into(iv_discount);

            // The banner is loaded as a GIF into the GifImageView, with a bundled default banner
            // as placeholder and error image.
            String bigBanner = giftPkgChainInfo.bigBanner();
            ImgLoader.load(ImgToUrl.keyToUrl(bigBanner))
                    .setCustomKey(bigBanner)
                    .asGif()
                    .error("android_asset://kg-gift-store/sdk__def_big_banner.png")
                    .placeholder("android_asset://kg-gift-store/sdk__def_big_banner.png")
                    .size(iv_banner.getLayoutParams().width, iv_banner.getLayoutParams().height)
                    .into(iv_banner);


            // Replaces the whole item list with the current package's items and redraws it in
            // full.
            adapter.updateAllData(giftBagInfo.giftPkgItemInfos);
            adapter.notifyDataSetChanged();
        } else {
            // The back side of the card shows the chain's description in place of the package
            // details, with its back button and without the banner.
            showDesc(giftPkgChainInfo.desc);
            // Unlike the payload path, this switch happens at once, with no fade.
            iv_desc_back.setVisibility(View.VISIBLE);
            iv_banner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the time line from two parts: a countdown while endTime is in the future, then the
     * purchase-limit hint when times is between 0 and 99. The countdown is measured in
     * milliseconds against the config's timestamp.
     */
    private void handleTimeAndCount(GiftPkgInfo giftPkgInfo, long endTime) {
        long nowTimeStamp = KGGiftStore.get().getConfig().currentTimeStamp;
        timeAndCount.setLength(0);
        // An endTime of 0 or less means no countdown. Example: endTime 90,500 ms after the
        // config's timestamp gives 90 seconds, because the integer division drops the remainder.
        if (endTime > 0 && endTime > nowTimeStamp) {
            Util.appendCountdown(timeAndCount, (int) ((endTime - nowTimeStamp) / 1000), 7);
            // The hourglass shows only when the countdown actually wrote text, and a space then
            // separates that text from any limit hint.
            if (timeAndCount.length() > 0) {
                timeAndCount.append(' ');
                iv_time.setVisibility(View.VISIBLE);
            } else {
                iv_time.setVisibility(View.INVISIBLE);
            }
        } else {
            iv_time.setVisibility(View.INVISIBLE);
        }
        // Example: times 5 appends the hint, while times 100 or -1 leaves only the countdown, or
        // nothing at all.
        if (giftPkgInfo.times >= 0 && giftPkgInfo.times < 100) {
            timeAndCount.append(giftPkgInfo.timesHint());
        }

        // If both parts are empty the pill and the icon are hidden; otherwise the text is fitted
        // again from the base size of 23.
        if (timeAndCount.length() > 0) {
            if (tv_time_and_count.getVisibility() != View.VISIBLE) {
                tv_time_and_count.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams layout_params = tv_time_and_count.getLayoutParams();
            tv_time_and_count.getPaint().setTextSize(KGGiftStore.realSizeF(23));
            TvUtil.autoFitText(tv_time_and_count, timeAndCount.toString(), layout_params.width, layout_params.height);
        } else {
            if (tv_time_and_count.getVisibility() == View.VISIBLE) {
                tv_time_and_count.setVisibility(View.INVISIBLE);
                iv_time.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A chain with isPageTurn 0 never shows arrows. Otherwise the left arrow shows when there is a
     * package before the current one and the right arrow when there is one after. Example with
     * three packages: index 0 shows only the right arrow, index 2 only the left; a single package
     * shows neither.
     */
    private void handleLeftAndRightArrow(GiftPkgChainInfo giftBagListInfo) {
        if (giftBagListInfo.isPageTurn == 0) {
            if (iv_left_arrow.getVisibility() == View.VISIBLE) {
                iv_left_arrow.setVisibility(View.INVISIBLE);
            }
            if (iv_right_arrow.getVisibility() == View.VISIBLE) {
                iv_right_arrow.setVisibility(View.INVISIBLE);
            }
        } else {
            if (giftBagListInfo.curGiftPkgIndex == 0 && iv_left_arrow.getVisibility() == View.VISIBLE) {
                iv_left_arrow.setVisibility(View.INVISIBLE);
            } else if (giftBagListInfo.curGiftPkgIndex > 0 && iv_left_arrow.getVisibility() != View.VISIBLE) {
                iv_left_arrow.setVisibility(View.VISIBLE);
                // The arrow image is loaded only the first time the arrow becomes visible and is
                // then kept on the view.
                if (iv_left_arrow.getDrawable() == null) {
                    ImgLoader.load("android_asset://kg-gift-store/sdk__left_arrow_1.png").into(iv_left_arrow);
                }
            }

            if (giftBagListInfo.curGiftPkgIndex < giftBagListInfo.giftPkgInfos.size() - 1) {
                if (iv_right_arrow.getVisibility() != View.VISIBLE) {
                    iv_right_arrow.setVisibility(View.VISIBLE);
                    if (iv_right_arrow.getDrawable() == null) {
                        ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(iv_right_arrow);
                    }
                }
            } else {
                if (iv_right_arrow.getVisibility() == View.VISIBLE) {
                    iv_right_arrow.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    /**
     * Handles partial rebinds. PAYLOAD_DESC flips the card with a fade, and PAYLOAD_UPDATE_TIME
     * refreshes only the countdown line. Any other payload, including null, leaves the views
     * unchanged because equals is called on the constants.
     */
    @SuppressWarnings("all")
    void bindHolder(GiftPkgChainInfo giftPkgChainInfo, Object payload) {
        if (KGGiftStoreView.PAYLOAD_DESC.equals(payload)) {
            // Going back to the front restores the banner, hides the back button, brings the label
            // icon back if the chain has a label, and fades out the description over 200 ms.
            if (giftPkgChainInfo.isFront) {
                if (iv_banner.getVisibility() != View.VISIBLE) {
                    iv_banner.setVisibility(View.VISIBLE);
                }
                if (iv_desc_back != null && iv_desc_back.getVisibility() == View.VISIBLE) {
                    iv_desc_back.setVisibility(View.INVISIBLE);
                }
                // This undoes the icon hiding done by showDesc, but only for chains that have a
                // label.
                if (!TextUtils.isEmpty(giftPkgChainInfo.label) && iv_label_icon.getVisibility() != View.VISIBLE) {
                    iv_label_icon.setVisibility(View.VISIBLE);
                    tv_label.setVisibility(View.VISIBLE);
                }
                if (tv_desc != null && tv_desc.getVisibility() == View.VISIBLE) {
                    tv_desc.setVisibility(View.INVISIBLE);

                    Animation animation = new AlphaAnimation(1, 0);
                    animation.setDuration(200);//设置动画持续时间
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);
                    tv_desc.setAnimation(animation);
                }
            } else {
                // Going to the back side fades the description in over 200 ms. showDesc runs
                // first, so tv_desc and iv_desc_back exist when the listener below uses them.
                showDesc(giftPkgChainInfo.desc);

                Animation animation = new AlphaAnimation(0, 1);
                animation.setDuration(200);//设置动画持续时间
                animation.setRepeatCount(0);
                animation.setFillAfter(false);
                tv_desc.setAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The back button appears and the banner is hidden only after the fade-in
                        // ends, so the banner stays visible under the panel while it fades in.
                        iv_desc_back.setVisibility(View.VISIBLE);
                        if (iv_banner.getVisibility() == View.VISIBLE) {
                            iv_banner.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        } else if (KGGiftStoreView.PAYLOAD_UPDATE_TIME.equals(payload)) {
            // A countdown tick only needs the current package's limit hint and the chain's
            // endTime, so the rest of the card is left untouched.
            GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
            handleTimeAndCount(giftPkgInfo, giftPkgChainInfo.endTime);
        }
    }
}
