/*
 * Renders one card of a gift-package chain in a RecyclerView. The constructor builds every child
 * view in code inside the item's RelativeLayout. Binding then fills those views from a
 * GiftPkgChainInfo, and its curGiftPkgIndex picks which package is shown. The card has a front
 * (banner, label, name, gold row, discount badge, prop list, price button, paging arrows,
 * countdown) and a back with the chain's description, built the first time it is shown. Taps
 * change isFront or curGiftPkgIndex on the chain object held in the shared config and then rebind,
 * so that state outlives holder reuse. Tapping a prop row scrolls the outer chain list until the
 * card fits, then opens a details popup beside the prop.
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
import com.lorlabex.giftstore.views.KGTextView;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

/**
 * Views are created once and reused across binds; later changes only toggle visibility or replace
 * content. The exceptions are the two back-side views that showReverse adds on first use.
 */
public final class SmallGiftPkgHolder extends KGHolder<SmallGiftPkgHolder> implements View.OnClickListener {

    private final RelativeLayout item;
    private final ImageView iv_bg;
    private final GifImageView iv_banner;
    private final KGTextView tv_gift_pkg_name;
    private final ImageView iv_label_icon;
    private final KGTextView tv_label;
    private final ImageView iv_gold_bg;
    private final ImageView iv_discount_bg;
    private final TextView tv_discount_shadow;
    private final TextView tv_discount;
    private final TextView tv_gold_shadow;
    private final TextView tv_gold;
    /**
     * Holds the prop rows of the package currently shown; each front bind replaces its data, so
     * row positions index that package's giftPkgItemInfos.
     */
    private final SmallGiftPkgPropsAdapter propsAdapter;
    public final TextView tv_price;
    /**
     * Both arrows start INVISIBLE with no drawable; handleLeftAndRightArrow loads each image the
     * first time that arrow is revealed.
     */
    public final ImageView iv_left_arrow;
    public final ImageView iv_right_arrow;
    private final TextView tv_time_and_count;
    private final ImageView iv_time;
    /**
     * Reused text buffer for the countdown and count hint, emptied at the start of each
     * handleTimeAndCount call.
     */
    private final StringBuilder timeAndCount;
    public final View v_question_mark;
    /**
     * Stays null until the back is first shown. showReverse creates it together with
     * iv_reverse_back, so code that reaches either before then must check for null.
     */
    private TextView tv_reverse;
    public ImageView iv_reverse_back;

    /**
     * The item view must already carry LayoutParams with a fixed pixel height, because the
     * background height is derived from it. Children are added in drawing order, so each later
     * view is drawn above the earlier ones.
     */
    SmallGiftPkgHolder(View itemView) {
        super(itemView);
        item = (RelativeLayout) itemView;
        final int nameTopMargin = KGGiftStore.realSize(30);
        int itemHeight = itemView.getLayoutParams().height;
        // The background starts below a band reserved for the title. Example: with an item height
        // of 600 and realSize(30) giving 30, the background is 570 tall and offset 30 down.
        int bgHeight = itemHeight - nameTopMargin;
        Context context = itemView.getContext();
        // This typeface is shared by the label, discount, gold and price texts; the title uses
        // TypefaceManager and the time row loads its own font.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/CALISTB.TTF");
        RelativeLayout.LayoutParams params;
        // 大背景图
        int bgWidth = KGGiftStore.realSize(326);
        iv_bg = new ImageView(context);
        iv_bg.setId(VTools.getId());
        iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
        params.topMargin = nameTopMargin;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        item.addView(iv_bg, params);

        // banner
        int bannerSize = KGGiftStore.realSize(60);
        iv_banner = new GifImageView(context);
        // The id is needed because the gold row and the discount views use BELOW rules on the
        // banner, so the banner's height decides where they sit.
        iv_banner.setId(VTools.getId());
        iv_banner.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(360), KGGiftStore.realSize(189));
        params.leftMargin = KGGiftStore.realSize(16);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        item.addView(iv_banner, params);

        // 问号
        final int questionMarkSize = KGGiftStore.realSize(38);
        // The negative margins push this tap target past the top-right corner of the background so
        // that it straddles the edge.
        v_question_mark = new View(context);
        params = new RelativeLayout.LayoutParams(questionMarkSize, questionMarkSize);
        params.topMargin = -KGGiftStore.realSize(10);
        params.rightMargin = -KGGiftStore.realSize(5);
        params.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, iv_bg.getId());
        item.addView(v_question_mark, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__exclamation_mark.png")
                .size(questionMarkSize).asDrawable().into(v_question_mark);
        v_question_mark.setOnClickListener(this);

        // The title is 40 narrower than the background and centred on it, leaving an inset of 20
        // on each side.
        int nameW = bgWidth - KGGiftStore.realSize(40);
        final int nameH = KGGiftStore.realSize(51);
        // 标题
        tv_gift_pkg_name = new KGTextView(context);
        int paddingV = KGGiftStore.realSize(3);
        // The left padding keeps the text clear of the label icon. Example: with bannerSize 60 and
        // nameH 51, 51/3 is 17 in integer division, so the padding is 43. The right padding
        // reserves room for the question mark.
        tv_gift_pkg_name.setPadding(bannerSize -nameH /3, paddingV, questionMarkSize, paddingV);
        tv_gift_pkg_name.setMaxLines(2);
        tv_gift_pkg_name.setGravity(Gravity.CENTER_VERTICAL);
        tv_gift_pkg_name.setTypeface(TypefaceManager.getCalistBFont());
        tv_gift_pkg_name.setTextColor(Color.parseColor("#ffc23c"));
        tv_gift_pkg_name.setKgShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(nameW, nameH);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Lifting the title 8 above the background's top lets it overlap the background edge.
        params.topMargin = nameTopMargin - KGGiftStore.realSize(8);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The gradient spans the title's full height, from the lighter colour at the top to the
        // darker one at the bottom.
        tv_gift_pkg_name.setKgShader(new LinearGradient(0, 0, 0, params.height, Color.parseColor("#ffec91"), Color.parseColor("#ffc23c"), Shader.TileMode.CLAMP));
        item.addView(tv_gift_pkg_name, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__small_gift_pkg_name_bg.png")
                .size(nameW, nameH).asDrawable().into(tv_gift_pkg_name);

        // label icon
        iv_label_icon = new ImageView(context);
        // The id lets tv_label align to this icon, so the label text lies exactly over its square.
        iv_label_icon.setId(VTools.getId());
        iv_label_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(bannerSize, bannerSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = KGGiftStore.realSize(12);
        params.topMargin  = KGGiftStore.realSize(16);
        item.addView(iv_label_icon, params);

        // label
        tv_label = new KGTextView(context);
        // Padding is zeroed so the fitted label text can use the whole square.
        tv_label.setPadding(0, 0, 0, 0);
        tv_label.setGravity(Gravity.CENTER);
        tv_label.setTextColor(Color.parseColor("#ffc23c"));
        tv_label.setSingleLine();
        tv_label.setTypeface(typeface);
        params = new RelativeLayout.LayoutParams(bannerSize, bannerSize);
        params.addRule(RelativeLayout.ALIGN_LEFT, iv_label_icon.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, iv_label_icon.getId());
        tv_label.setKgShader(new LinearGradient(0, 0, 0, params.height, Color.parseColor("#ffec91"), Color.parseColor("#ffc23c"), Shader.TileMode.CLAMP));
        tv_label.setKgShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        item.addView(tv_label, params);


        // 金币所在 RelativeLayout
        RelativeLayout middle = new RelativeLayout(context);
        // The gold icon and both gold texts are placed inside this container, so their margins are
        // measured from its edges.
        middle.setId(VTools.getId());
        int goldRowWidth = KGGiftStore.realSize(337);
        int goldRowHeight = KGGiftStore.realSize(69);
        params = new RelativeLayout.LayoutParams(goldRowWidth, goldRowHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, iv_banner.getId());
        // The negative top margin overlaps the gold row slightly onto the banner's bottom.
        params.topMargin = -KGGiftStore.realSize(3);
        item.addView(middle, params);

        // 金币底图
        iv_gold_bg = new ImageView(context);
        iv_gold_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(goldRowWidth, goldRowHeight);
        middle.addView(iv_gold_bg, params);

        // 折扣的底图
        iv_discount_bg = new ImageView(context);
        // The badge is positioned on the item itself, not inside the gold row, so it can reach
        // above the row.
        final int discountBgSize = KGGiftStore.realSize(100);
        params = new RelativeLayout.LayoutParams(discountBgSize, discountBgSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, iv_banner.getId());
        // The badge is centred on the gold row's top edge. Example: with a size of 100 and a row
        // margin of -3, topMargin is -50 + -3 = -53.
        params.topMargin = - params.height / 2 + ((RelativeLayout.LayoutParams) middle.getLayoutParams()).topMargin;
        item.addView(iv_discount_bg, params);

        // 阴影
        final int discountMargin = KGGiftStore.realSize(4);
        final int discountPadding = discountMargin;
        // Two text layers are stacked: this one draws the shadow, and tv_discount draws the
        // visible fill on top of it with the same size, padding and rotation.
        tv_discount_shadow = new TextView(context);
        tv_discount_shadow.setId(VTools.getId());
        tv_discount_shadow.setPadding(discountPadding, 0, discountPadding, 0);
        tv_discount_shadow.setGravity(Gravity.CENTER);
        tv_discount_shadow.setSingleLine();
        tv_discount_shadow.setRotation(-20);
        tv_discount_shadow.setTypeface(typeface);
        tv_discount_shadow.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(discountBgSize, discountBgSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, iv_banner.getId());
        // The badge's margin is copied so the shadow text covers the badge square exactly.
        params.topMargin = ((RelativeLayout.LayoutParams) iv_discount_bg.getLayoutParams()).topMargin;
        item.addView(tv_discount_shadow, params);

        // 折扣显示
        tv_discount = new TextView(context);
        // Padding, rotation and typeface are copied from the shadow layer, so the two layers stay
        // aligned whatever those values are.
        tv_discount.setPadding(tv_discount_shadow.getPaddingLeft(),
                tv_discount_shadow.getPaddingTop(),
                tv_discount_shadow.getPaddingRight(),
                tv_discount_shadow.getPaddingBottom());
        tv_discount.setGravity(Gravity.CENTER);
        tv_discount.setSingleLine();
        tv_discount.setRotation(tv_discount_shadow.getRotation());
        tv_discount.setTypeface(tv_discount_shadow.getTypeface());
        tv_discount.setTextColor(Color.parseColor("#fff7de"));
        params = new RelativeLayout.LayoutParams(tv_discount_shadow.getLayoutParams().width, tv_discount_shadow.getLayoutParams().height);
        params.addRule(RelativeLayout.ALIGN_TOP, tv_discount_shadow.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, tv_discount_shadow.getId());
        item.addView(tv_discount, params);
        int[] colors = {Color.parseColor("#fff7de"), Color.parseColor("#fff7de")};
        float[] positions = {0f, 0.3f};
        LinearGradient shader = new LinearGradient(0, 0, 0, params.height, colors, positions, Shader.TileMode.CLAMP);
        // A shader on the paint takes the place of the text colour when the glyphs are drawn. Its
        // height matches the view's, so the gradient runs over one view height.
        tv_discount.getPaint().setShader(shader);

        // 金币图标
        View v_gold = new View(context);
        // The gold icon keeps no field because it never changes after construction.
        final int goldIconSize = KGGiftStore.realSize(54);
        params = new RelativeLayout.LayoutParams(goldIconSize, goldIconSize);
        params.leftMargin = KGGiftStore.realSize(15);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        middle.addView(v_gold, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_gold.png")
                .asDrawable().size(goldIconSize).into(v_gold);

        // 金币数 + label
        int goldPaddingV = KGGiftStore.realSize(5);
        int goldPadding = goldPaddingV;
        tv_gold_shadow = new TextView(context);
        tv_gold_shadow.setId(VTools.getId());
        tv_gold_shadow.setPadding(goldPadding, goldPaddingV, 0, goldPaddingV);
        tv_gold_shadow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv_gold_shadow.setSingleLine();
        tv_gold_shadow.setTypeface(typeface);
        tv_gold_shadow.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(29));
        tv_gold_shadow.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(200), goldIconSize);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // The gold text starts just after the icon. Example: an icon size of 54 plus a margin of
        // 15 gives a left margin of 69.
        params.leftMargin = goldIconSize + ((RelativeLayout.LayoutParams) v_gold.getLayoutParams()).leftMargin;
        middle.addView(tv_gold_shadow, params);
        // A placeholder amount is fitted once into the 200-wide slot and the text is then cleared.
        // Any size the fit sets is fixed here, tv_gold copies it below, and bindHolder sets the
        // real gold text without fitting again.
        String default_gold = "xxxxx";
        String format = UIUtil.getString(context, R.string.kg_gift_store__gold) + " +";
        format = Util.formatGold(default_gold, format);
        TvUtil.autoFitText(tv_gold_shadow, format, params.width, params.height);
        tv_gold_shadow.setText(null);

        // 金币数
        tv_gold = new TextView(context);
        tv_gold.setPadding(goldPadding, goldPaddingV, 0, goldPaddingV);
        tv_gold.setGravity(tv_gold_shadow.getGravity());
        tv_gold.setSingleLine();
        tv_gold.setTypeface(tv_gold_shadow.getTypeface());
        tv_gold.setTextColor(Color.parseColor("#fff7de"));
        tv_gold.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv_gold_shadow.getTextSize());
		// A fresh params object with the same 200 by goldIconSize size is built so the front layer
		// can align over the shadow layer by id.
		params = new RelativeLayout.LayoutParams(params.width, params.height);
        params.addRule(RelativeLayout.ALIGN_TOP, tv_gold_shadow.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, tv_gold_shadow.getId());
        middle.addView(tv_gold, params);
        int[] goldColors = {Color.rgb(255, 255, 177), Color.rgb(255, 205, 64)};
        float[] goldPositions = {0f, 0.65f};
        // The gradient stops short by the bottom padding. Example: 54 - 5 gives 49. The second
        // colour takes over at 65% and CLAMP holds it to the bottom.
        LinearGradient goldShader = new LinearGradient(0, 0, 0, params.height - goldPaddingV, goldColors, goldPositions, Shader.TileMode.CLAMP);
        tv_gold.getPaint().setShader(goldShader);

        // 道具展示
        RecyclerView rv_props = new RecyclerView(context);
        rv_props.setId(VTools.getId());
        int padding = KGGiftStore.realSize(5);
        rv_props.setPadding(padding, 0, padding, padding);
        rv_props.setId(VTools.getId());
        // With no item animator, swapping the prop data on each bind redraws the rows without
        // animating them.
        rv_props.setItemAnimator(null);
        rv_props.setHasFixedSize(true);
        rv_props.setClipToPadding(false);
        rv_props.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv_props.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        params = new RelativeLayout.LayoutParams(bgWidth, KGGiftStore.realSize(190));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, middle.getId());
        item.addView(rv_props, params);
        int propItemHeight = KGGiftStore.realSize(49);
        // The row width equals the list's inner width after the horizontal padding. Example: 326 -
        // 2*5 = 316.
        propsAdapter = new SmallGiftPkgPropsAdapter(bgWidth - padding * 2, propItemHeight);
        rv_props.setAdapter(propsAdapter);
        // The listener is set once, so it must read the chain from the current layout position at
        // tap time rather than keep a reference from a bind.
        propsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                // No popup is shown when the store window isn't open.
                KGGiftStoreView giftStoreView = KGWindowManager.getNativeWindow(KGGiftStoreView.class);
                if (null == giftStoreView) {
                    return;
                }
                KGGiftStoreViewImpl storeView = (KGGiftStoreViewImpl) giftStoreView;
                KGConfig config = KGGiftStore.get().getConfig();
                // The tab, chain and current package are looked up the same way bindHolder chose
                // them. That means position here indexes the same item list that fills the
                // adapter.
                TabInfo tabInfo = config.tabInfos().get(config.currentTabIndex);
                GiftPkgChainInfo giftPkgChainInfo = tabInfo.giftPkgChainInfos.get(getLayoutPosition());
                GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
                int[] location = new int[2];
                // This gets the tapped row's position in window coordinates, which is the basis
                // for the popup anchor.
                view.getLocationInWindow(location);
                final int parentW = storeView.rv_gift_pkg_chain.getWidth();

                // If the card sticks out past either edge of the chain list, scroll by the
                // overhang and shift the popup anchor by the same amount. Example: parentW 1000
                // and item right 1040 give delta 40. The list scrolls 40 right and location[0]
                // moves 40 left to stay on the prop.
                int delta = 0;
                if (item.getRight() > parentW) {
                    // 右侧
                    delta = item.getRight() - parentW;
                    storeView.rv_gift_pkg_chain.smoothScrollBy(delta, 0);
                }else if (item.getLeft() < 0) {
                    // 左侧
                    delta = item.getLeft();
                    storeView.rv_gift_pkg_chain.smoothScrollBy(delta, 0);
                }
                // 点击展示详情
                location[0] += (view.getWidth() - delta);
                Util.showPropDetailsView(storeView, location, giftPkgInfo.giftPkgItemInfos.get(position));
            }
        });

        // The same height is used for the price button and for the square hit areas of both
        // arrows, so the three line up along the button's top.
        int btnH = KGGiftStore.realSize(46);
        tv_price = new TextView(context);
        tv_price.setId(VTools.getId());
        tv_price.setSingleLine();
        tv_price.setGravity(Gravity.CENTER);
        tv_price.setTextColor(Color.rgb(253, 246, 229));
        tv_price.setTypeface(typeface);
        tv_price.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // paddingV is reused here with a new value; the title's padding was already applied with
        // the old one.
        paddingV = KGGiftStore.realSize(5);
        int paddingH = KGGiftStore.realSize(10);
        tv_price.setPadding(paddingH, paddingV, paddingH, paddingV);
        params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(218), btnH);
        params.topMargin = KGGiftStore.realSize(10);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, rv_props.getId());
        item.addView(tv_price, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(params.width, params.height).asDrawable().into(tv_price);
        // Price taps go through onClick, which forwards only this view to the base holder's click
        // handling.
        tv_price.setOnClickListener(this);

        // left_arrow
        int paddingArrow = btnH - KGGiftStore.realSize(42);
        iv_left_arrow = new ImageView(context);
        // paddingArrow is btnH minus 42. Example: 46 - 42 = 4 of inset on the top and on the side
        // facing inward, which shrinks the arrow image inside its square.
        iv_left_arrow.setVisibility(View.INVISIBLE);
        iv_left_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_left_arrow.setPadding(0, paddingArrow, paddingArrow, 0);
        params = new RelativeLayout.LayoutParams(btnH, btnH);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_TOP, tv_price.getId());
        item.addView(iv_left_arrow, params);
        iv_left_arrow.setOnClickListener(this);

        // right_icon
        iv_right_arrow = new ImageView(context);
        iv_right_arrow.setVisibility(View.INVISIBLE);
        iv_right_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_right_arrow.setPadding(paddingArrow, paddingArrow, 0, 0);
        params = new RelativeLayout.LayoutParams(btnH, btnH);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_TOP, tv_price.getId());
        item.addView(iv_right_arrow, params);
        iv_right_arrow.setOnClickListener(this);

        final int timeSize = KGGiftStore.realSize(30);
        int timeW = KGGiftStore.realSize(215);
        tv_time_and_count = new TextView(context);
        tv_time_and_count.setId(VTools.getId());
        int tvTimePadding = KGGiftStore.realSize(3);
        // The left padding reserves room for the hourglass, which is overlaid on the left end of
        // this view.
        tv_time_and_count.setPadding(tvTimePadding + timeSize, tvTimePadding, tvTimePadding, tvTimePadding);
        tv_time_and_count.setSingleLine();
        tv_time_and_count.setGravity(Gravity.CENTER);
        tv_time_and_count.setTextColor(Color.parseColor("#78c83c"));
        tv_time_and_count.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF"));
        // The row is right-aligned to the price button and shortened by the icon size. Example:
        // 215 - 30 gives a width of 185.
        params = new RelativeLayout.LayoutParams(timeW - timeSize, timeSize);
        params.addRule(RelativeLayout.ALIGN_RIGHT, tv_price.getId());
        params.addRule(RelativeLayout.BELOW, tv_price.getId());
        params.topMargin = KGGiftStore.realSize(5);
        item.addView(tv_time_and_count, params);
        // The time background is stretched as a nine-patch so that only its middle pixel
        // stretches, keeping the corners undistorted at any width.
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
            @Override
            public int[] getDivX(int oWidth) {
                // 以宽的中间 1 个像素作为拉伸区域
                return new int[]{oWidth / 2, oWidth / 2 + 1};
            }

            @Override
            public int[] getDivY(int oHeight) {
                // The middle row is used as the vertical stretch band. Example: an image height of
                // 40 stretches only between rows 20 and 21.
                return new int[]{oHeight / 2, oHeight / 2 + 1};
            }
        }).asDrawable().into(tv_time_and_count);

        // 沙漏
        iv_time = new ImageView(context);
        // The hourglass sits over the left padding of the time row, sharing its top-left corner.
        iv_time.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(timeSize, timeSize);
        params.addRule(RelativeLayout.ALIGN_LEFT, tv_time_and_count.getId());
        params.addRule(RelativeLayout.ALIGN_TOP,  tv_time_and_count.getId());
        item.addView(iv_time, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(params.width, params.height).into(iv_time);

        timeAndCount = new StringBuilder();
    }

    /**
     * Returns early if no config is loaded. The tab and chain are looked up by this holder's
     * position. Taps change only the chain's state, then rebind; the price goes to the store.
     */
    @Override
    public void onClick(View v) {
        // The tab and chain lookups below assume the current tab exists and that this holder's
        // position is a valid index into that tab's chain list.
        KGConfig config = KGGiftStore.get().getConfig();
        if (null == config) {
            return;
        }
        TabInfo tabInfo = config.tabInfos().get(config.currentTabIndex);
        GiftPkgChainInfo giftPkgChainInfo = tabInfo.giftPkgChainInfos.get(getLayoutPosition());
        if (v == v_question_mark) {
            // 翻转展示描述
            giftPkgChainInfo.isFront = false;
            // isFront is written before the back is drawn, so any later full bind of this position
            // also shows the back.
            showReverse(giftPkgChainInfo.desc);
        } else if (v == iv_reverse_back) {
            // 点击描述旁的返回 icon，翻回正面
            giftPkgChainInfo.isFront = true;
            // This partial bind restores the front views and fades the description out, without
            // reloading any images or props.
            bindHolder(giftPkgChainInfo, KGGiftStoreView.PAYLOAD_DESC);
        } else if (v == iv_left_arrow) {
            // 往前翻页
            if (giftPkgChainInfo.curGiftPkgIndex > 0) {
                // The bounds checks make a tap do nothing at either end of the chain, even if an
                // arrow is still showing.
                giftPkgChainInfo.curGiftPkgIndex -= 1;
                bindHolder(giftPkgChainInfo);
            }
        } else if (v == iv_right_arrow) {
            // 往后翻页
            if (giftPkgChainInfo.curGiftPkgIndex < giftPkgChainInfo.giftPkgInfos.size() - 1) {
                giftPkgChainInfo.curGiftPkgIndex += 1;
                bindHolder(giftPkgChainInfo);
            }
        } else if (v == tv_price) {
            // The base holder's click handling receives only price taps; the other controls are
            // handled here.
            super.onClick(v);
        }
    }

    /**
     * The back views are built once, sized to the whole card below a top offset. Later calls only
     * set the text and visibility.
     */
    private void showReverse(String desc) {
        if (null == tv_reverse) {
            int top = KGGiftStore.realSize(20);

            // The cast requires the item to be a direct child of a RecyclerView with its own
            // params. The card's fixed width and height come from those params.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) item.getLayoutParams();
            Context context = itemView.getContext();
            tv_reverse = new TextView(context);
            tv_reverse.setId(VTools.getId());
            int paddingH = KGGiftStore.realSize(25);
            int paddingT = KGGiftStore.realSize(50);
            int paddingB = KGGiftStore.realSize(30);
            tv_reverse.setPadding(paddingH, paddingT, paddingH, paddingB);
            tv_reverse.setTextColor(Color.rgb(226, 214, 172));
            tv_reverse.setGravity(Gravity.START);
            tv_reverse.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
            // A scrolling movement method lets descriptions longer than the fixed height scroll
            // inside the view.
            tv_reverse.setMovementMethod(ScrollingMovementMethod.getInstance());
            // Example: a card 600 tall with a top of 20 gives a back view 580 tall starting 20
            // down. It is added after every front view, so it draws above them.
            RelativeLayout.LayoutParams reverseLp = new RelativeLayout.LayoutParams(params.width, params.height - top);
            reverseLp.topMargin = top;
            item.addView(tv_reverse, reverseLp);

            ImgLoader.load("android_asset://kg-gift-store/sdk__small_desc_bg.png")
                    .size(reverseLp.width, reverseLp.height)
                    .asDrawable().into(tv_reverse);

            // 返回正面的按钮
            int backSize = KGGiftStore.realSize(54);
            iv_reverse_back = new ImageView(context);
            iv_reverse_back.setId(VTools.getId());
            iv_reverse_back.setOnClickListener(this);
            iv_reverse_back.setScaleType(ImageView.ScaleType.FIT_XY);
            // The button starts hidden; the visibility steps at the end of this method or the
            // fade-in listener reveal it.
            iv_reverse_back.setVisibility(View.INVISIBLE);
            int backPadding = KGGiftStore.realSize(10);
            iv_reverse_back.setPadding(backPadding, backPadding, backPadding, backPadding);

            RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(backSize, backSize);
            ivParams.addRule(RelativeLayout.ALIGN_TOP, tv_reverse.getId());
            ivParams.addRule(RelativeLayout.ALIGN_RIGHT, tv_reverse.getId());

            // The negative margins make the back button overhang the description's top-right
            // corner, much as the question mark does on the front.
            ivParams.rightMargin = - KGGiftStore.realSize(10);
            ivParams.topMargin = - KGGiftStore.realSize(15);
            item.addView(iv_reverse_back, ivParams);
            ImgLoader.load("android_asset://kg-gift-store/sdk__desc_back.png")
                    .size(ivParams.width).into(iv_reverse_back);

        }
        // The description is parsed as HTML, so tags in desc are rendered rather than shown as
        // text.
        tv_reverse.setText(Html.fromHtml(desc));
        if (tv_reverse.getVisibility() != View.VISIBLE) {
            tv_reverse.setVisibility(View.VISIBLE);
        }
        if (iv_reverse_back.getVisibility() != View.VISIBLE) {
            iv_reverse_back.setVisibility(View.VISIBLE);
        }
        // Only the icon and banner are hidden. tv_label and the other front views remain and are
        // drawn under the back view.
        if (iv_label_icon.getVisibility() == View.VISIBLE) {
            iv_label_icon.setVisibility(View.INVISIBLE);
        }
        if (iv_banner.getVisibility() == View.VISIBLE) {
            iv_banner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For the front, this hides the back views and refreshes every front view from the current
     * package. For the back, it only shows the description, leaving the front content as last
     * bound.
     */
    void bindHolder(GiftPkgChainInfo giftPkgChainInfo) {
        if (giftPkgChainInfo.isFront) {
            // 正面
            if (null != tv_reverse && tv_reverse.getVisibility() == View.VISIBLE) {
                // The null checks cover a holder whose back has never been built.
                tv_reverse.setVisibility(View.INVISIBLE);
            }
            if (null != iv_reverse_back && iv_reverse_back.getVisibility() == View.VISIBLE) {
                iv_reverse_back.setVisibility(View.INVISIBLE);
            }
            if (iv_banner.getVisibility() != View.VISIBLE) {
                iv_banner.setVisibility(View.VISIBLE);
            }
            // 由于是从反面翻过来的，故可能 label 和问号还需要还原
            if (TextUtils.isEmpty(giftPkgChainInfo.desc)) {
                // The question mark is shown only when there is a description to flip to.
                if (v_question_mark.getVisibility() == View.VISIBLE)
                    v_question_mark.setVisibility(View.INVISIBLE);
            }else {
                if (v_question_mark.getVisibility() != View.VISIBLE) {
                    v_question_mark.setVisibility(View.VISIBLE);
                }
            }
            // curGiftPkgIndex must be a valid index into giftPkgInfos.
            GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
            propsAdapter.getData().clear();
            propsAdapter.notifyDataSetChanged();
            propsAdapter.updateAllData(giftPkgInfo.giftPkgItemInfos);
            propsAdapter.notifyDataSetChanged();

            // label
            tv_label.getPaint().setTextSize(KGGiftStore.realSizeF(14));
            // The paint size is reset to a base value before each fit, so a reused holder starts
            // from the same size whatever an earlier value left. The label is fitted into 55,
            // slightly less than its square.
            TvUtil.autoFitText(tv_label, giftPkgChainInfo.label, KGGiftStore.realSize(55), tv_label.getLayoutParams().height);

            // 多行时居中，单行时仅垂直居中
            tv_gift_pkg_name.getPaint().setTextSize(KGGiftStore.realSizeF(24));
            ViewGroup.LayoutParams layoutParams = tv_gift_pkg_name.getLayoutParams();
            // The fit reports how many lines it used. Two lines are centred on both axes; one line
            // is only centred vertically, so it stays at the left padding beside the icon.
            if (TvUtil.autoFitMoreLine(tv_gift_pkg_name, giftPkgChainInfo.name,
                    layoutParams.width, layoutParams.height) > 1) {
                tv_gift_pkg_name.setGravity(Gravity.CENTER);
            }else {
                tv_gift_pkg_name.setGravity(Gravity.CENTER_VERTICAL);
            }

            tv_price.getPaint().setTextSize(KGGiftStore.realSizeF(25));
            String price = giftPkgInfo.price();
            TvUtil.autoFitText(tv_price, price, tv_price.getLayoutParams().width, tv_price.getLayoutParams().height);
            // Example: a discount of 30 is shown as "30%".
            String discount = giftPkgInfo.discount + "%";
            tv_discount.getPaint().setTextSize(KGGiftStore.realSizeF(25));
            TvUtil.autoFitText(tv_discount, discount, tv_discount.getLayoutParams().width, tv_discount.getLayoutParams().height);
            // The size is copied after the front layer has been fitted, so both layers match even
            // when the fit shrinks the text.
            tv_discount_shadow.getPaint().setTextSize(tv_discount.getTextSize());
            tv_discount_shadow.setText(discount);

            Context context = item.getContext();
            String gold = UIUtil.getString(context, R.string.kg_gift_store__gold) + " +";
            // The gold amount is merged into the localized gold label, and the same text goes on
            // both layers at the size fixed in the constructor.
            gold = Util.formatGold(giftPkgInfo.gold, gold);
            tv_gold_shadow.setText(gold);
            tv_gold.setText(gold);
            // Each remote image is loaded from a URL built from its key, with the key used as the
            // cache key. Most loads show a bundled asset while loading and on error.
            String key = giftPkgChainInfo.smallBg();
            ImgLoader.load(ImgToUrl.keyToUrl(key))
                    .setCustomKey(key)
                    .placeholder("android_asset://kg-gift-store/sdk__small_gift_pkg_bg.png")
                    .error("android_asset://kg-gift-store/sdk__small_gift_pkg_bg.png")
                    .size(iv_bg.getLayoutParams().width, iv_bg.getLayoutParams().height)
                    .into(iv_bg);

            // The banner has no placeholder or error asset, unlike the other remote images.
            key = giftPkgChainInfo.smallBanner();
            ImgLoader.load(ImgToUrl.keyToUrl(key))
                    .setCustomKey(key)
                    .asGif()
                    .size(iv_banner.getLayoutParams().width, iv_banner.getLayoutParams().height).into(iv_banner);
            key = giftPkgChainInfo.smallBgMid();
            ImgLoader.load(ImgToUrl.keyToUrl(key))
                    .setCustomKey(key)
                    .placeholder("android_asset://kg-gift-store/sdk__small_gift_pkg_gold_bg.png")
                    .error("android_asset://kg-gift-store/sdk__small_gift_pkg_gold_bg.png")
                    .size(iv_gold_bg.getLayoutParams().width, iv_gold_bg.getLayoutParams().height)
                    .into(iv_gold_bg);
            key = giftPkgChainInfo.smallDiscountTag();
            ImgLoader.load(ImgToUrl.keyToUrl(key))
                    .setCustomKey(key)
                    .placeholder("android_asset://kg-gift-store/sdk__discount_bg.png")
                    .error("android_asset://kg-gift-store/sdk__discount_bg.png")
                    .size(iv_discount_bg.getLayoutParams().width, iv_discount_bg.getLayoutParams().height)
                    .into(iv_discount_bg);

            // These run after the content so the arrows and the time row reflect the same package
            // index.
            handleLeftAndRightArrow(giftPkgChainInfo);
            handleTimeAndCount(giftPkgInfo, giftPkgChainInfo.endTime);
            if (TextUtils.isEmpty(giftPkgChainInfo.label)) {
                // The description hides the icon alone, so the text decides.
                if (tv_label.getVisibility() == View.VISIBLE) {
                    // The icon and text are hidden together, and only when the text is found
                    // visible.
                    iv_label_icon.setVisibility(View.INVISIBLE);
                    tv_label.setVisibility(View.INVISIBLE);
                }
            }else {
                // The icon is checked here because showReverse hides only the icon, so a card
                // coming back from its back still needs the icon restored.
                if (iv_label_icon.getVisibility() != View.VISIBLE) {
                    iv_label_icon.setVisibility(View.VISIBLE);
                    tv_label.setVisibility(View.VISIBLE);
                }
                // Loaded on every bind, as a reused holder may show another chain.
                key = giftPkgChainInfo.smallLabel();
                ImgLoader.load(ImgToUrl.keyToUrl(key)).setCustomKey(key)
                        .placeholder("android_asset://kg-gift-store/sdk__big_label.png")
                        .error("android_asset://kg-gift-store/sdk__big_label.png")
                        .size(iv_label_icon.getLayoutParams().width, iv_label_icon.getLayoutParams().height).into(iv_label_icon);
            }
        }else {
            // 反面
            showReverse(giftPkgChainInfo.desc);
        }
    }

    private void handleTimeAndCount(GiftPkgInfo giftPkgInfo, long chainEndTime) {
        // The config must be loaded. Time values are in milliseconds, given the division by 1000
        // below.
        long currentTimeStamp = KGGiftStore.get().getConfig().currentTimeStamp;
        timeAndCount.setLength(0);
        long leftSeconds = 0;
        // A countdown appears only if an end time is set and still in the future. Example: 90500
        // ms left gives 90 seconds.
        if (chainEndTime > 0 && chainEndTime > currentTimeStamp) {
            leftSeconds = (chainEndTime - currentTimeStamp) / 1000;
            Util.appendCountdown(timeAndCount, (int) leftSeconds, 7);
            if (timeAndCount.length() > 0) {
                // The space separates the countdown from the count hint that may follow. The
                // hourglass is shown only when countdown text was produced.
                timeAndCount.append(' ');
                iv_time.setVisibility(View.VISIBLE);
            }else {
                iv_time.setVisibility(View.INVISIBLE);
            }
        }else {
            iv_time.setVisibility(View.INVISIBLE);
        }
        // The count hint is added only for values from 0 to 99. Example: 99 shows the hint, while
        // -1 or 100 does not.
        if (giftPkgInfo.times >= 0 && giftPkgInfo.times < 100) {
            timeAndCount.append(giftPkgInfo.timesHint());
        }
        // If neither part produced text, the whole row is hidden.
        if (timeAndCount.length() > 0) {
            if (tv_time_and_count.getVisibility() != View.VISIBLE) {
                tv_time_and_count.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams layoutParams = tv_time_and_count.getLayoutParams();
            // The size is reset before fitting, for the same reason as the other fitted texts.
            tv_time_and_count.getPaint().setTextSize(KGGiftStore.realSizeF(22));
            TvUtil.autoFitText(tv_time_and_count, timeAndCount.toString(), layoutParams.width, layoutParams.height);
        }else {
            if (tv_time_and_count.getVisibility() == View.VISIBLE) {
                tv_time_and_count.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void handleLeftAndRightArrow(GiftPkgChainInfo giftPkgChainInfo) {
        // A chain with isPageTurn equal to 0 shows no arrows at all.
        if (giftPkgChainInfo.isPageTurn == 0) {
            if (iv_left_arrow.getVisibility() == View.VISIBLE) {
                iv_left_arrow.setVisibility(View.INVISIBLE);
            }
            if (iv_right_arrow.getVisibility() == View.VISIBLE) {
                iv_right_arrow.setVisibility(View.INVISIBLE);
            }
        }else {
            // Example: with 3 packages, index 0 hides left and shows right, index 1 shows both,
            // and index 2 shows left and hides right. A negative index leaves the left arrow
            // unchanged.
            if (giftPkgChainInfo.curGiftPkgIndex == 0) {
                if (iv_left_arrow.getVisibility() == View.VISIBLE)
                    iv_left_arrow.setVisibility(View.INVISIBLE);
            }else if (giftPkgChainInfo.curGiftPkgIndex > 0) {
                // 代表可以向左
                if (iv_left_arrow.getVisibility() != View.VISIBLE) {
                    iv_left_arrow.setVisibility(View.VISIBLE);
                    // The image is loaded only when the arrow has no drawable yet, so later
                    // reveals reuse it.
                    if (iv_left_arrow.getDrawable() == null) {
                        ImgLoader.load("android_asset://kg-gift-store/sdk__left_arrow_1.png").into(iv_left_arrow);
                    }
                }
            }
            if (giftPkgChainInfo.curGiftPkgIndex < giftPkgChainInfo.giftPkgInfos.size() - 1) {
                // 代表可以向右
                if (iv_right_arrow.getVisibility() != View.VISIBLE) {
                    iv_right_arrow.setVisibility(View.VISIBLE);
                    if (iv_right_arrow.getDrawable() == null) {
                        ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(iv_right_arrow);
                    }
                }
            }else {
                if (iv_right_arrow.getVisibility() == View.VISIBLE)
                    iv_right_arrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Partial binds handle two payloads, the flip and a countdown refresh; any other payload
     * changes nothing.
     */
    void bindHolder(GiftPkgChainInfo giftPkgChainInfo, Object payload) {
            if (KGGiftStoreView.PAYLOAD_DESC.equals(payload)) {
            // Going to the front restores the banner and, when a label exists, both label views,
            // then fades the hidden description out.
            if (giftPkgChainInfo.isFront) {
                // 到达正面
                if (iv_banner.getVisibility() != View.VISIBLE) {
                    iv_banner.setVisibility(View.VISIBLE);
                }
                if (null != iv_reverse_back && iv_reverse_back.getVisibility() == View.VISIBLE) {
                    iv_reverse_back.setVisibility(View.INVISIBLE);
                }
                if (null != tv_reverse && tv_reverse.getVisibility() == View.VISIBLE) {
                    tv_reverse.setVisibility(View.INVISIBLE);
                }
                if (iv_banner.getVisibility() != View.VISIBLE) {
                    iv_banner.setVisibility(View.VISIBLE);
                }
                // If the label is empty, the label views are left as they are.
                if (!TextUtils.isEmpty(giftPkgChainInfo.label)) {
                    if (iv_label_icon.getVisibility() != View.VISIBLE) {
                        iv_label_icon.setVisibility(View.VISIBLE);
                        tv_label.setVisibility(View.VISIBLE);
                    }
                }
                // 描述淡出
                Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                // The fade runs from opaque to clear over 200 ms and does not hold its final
                // frame.
                alphaAnimation.setDuration(200);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setFillAfter(false);
                // On the tap path from the back button, tv_reverse already exists, because that
                // button is created alongside it.
                tv_reverse.setAnimation(alphaAnimation);
            }else {
                // 到达反面
                showReverse(giftPkgChainInfo.desc);
                // Going to the back shows the description first, then fades it in over 200 ms.
                Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(200);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setFillAfter(false);
                tv_reverse.setAnimation(alphaAnimation);
                // When the fade ends, the back button is made visible and the banner is hidden.
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_reverse_back.setVisibility(View.VISIBLE);
                        if (iv_banner.getVisibility() == View.VISIBLE)
                            iv_banner.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }  else if (KGGiftStoreView.PAYLOAD_UPDATE_TIME.equals(payload)) {
            // Only the countdown and count row is refreshed; the rest of the card stays as last
            // bound.
            GiftPkgInfo giftPkgInfo = giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex);
            handleTimeAndCount(giftPkgInfo, giftPkgChainInfo.endTime);
        }
    }
}
