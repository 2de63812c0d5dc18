/*
 * Builds a card in code as a vertical column over a background image, holding the name, a list of
 * the current package's items, a hint line and the price button. bindHolder fills the card from a
 * chain, taking the package at curGiftPkgIndex. The button's clicks go to the holder itself, which
 * KGHolder makes a click listener.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.data.GiftPkgInfo;
import com.lorlabex.giftstore.utils.Util;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

/**
 * A card of a buy-n-send-m activity: the chain's name, the items of its current package, its
 * limit and the price button (tv_price), whose tap buys the package.
 */
public final class ActivityBuyNSendMGiftPkgHolder extends KGHolder<ActivityBuyNSendMGiftPkgHolder> {
    public final TextView tv_price;
    private final TextView tv_name, tv_hint;
    private final PropAdapter props;

    public ActivityBuyNSendMGiftPkgHolder(RelativeLayout item, int width, int height) {
        super(item);
        LinearLayout column = new LinearLayout(item.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImgLoader.load("android_asset://kg-gift-store/sdk__small_gift_pkg_bg.png").into(column);
        item.addView(column, new RelativeLayout.LayoutParams(width, height));

        // text() uses item only for its context; each view is then added to the column.
        tv_name = text(item, KGGiftStore.realSizeF(26), Color.rgb(255, 230, 155));
        column.addView(tv_name, new LinearLayout.LayoutParams(width, KGGiftStore.realSize(50)));
        RecyclerView rv = new RecyclerView(item.getContext());
        rv.setLayoutManager(new LinearLayoutManager(item.getContext()));
        int rowHeight = KGGiftStore.realSize(56);
        props = new PropAdapter(width - KGGiftStore.realSize(30), rowHeight, false);
        rv.setAdapter(props);
        // The list gets the card height less 200 scaled units; the name, hint and button take 50 +
        // 40 + 70 = 160 of that.
        column.addView(rv, new LinearLayout.LayoutParams(width - KGGiftStore.realSize(30), height - KGGiftStore.realSize(200)));
        tv_hint = text(item, KGGiftStore.realSizeF(20), Color.WHITE);
        column.addView(tv_hint, new LinearLayout.LayoutParams(width, KGGiftStore.realSize(40)));
        TextView price = text(item, KGGiftStore.realSizeF(26), Color.WHITE);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png").into(price);
        price.setOnClickListener(this);
        column.addView(price, new LinearLayout.LayoutParams(KGGiftStore.realSize(240), KGGiftStore.realSize(70)));
        tv_price = price;
    }

    private static TextView text(View parent, float size, int color) {
        TextView tv = new TextView(parent.getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return tv;
    }

    void bindHolder(GiftPkgChainInfo chain) {
        tv_name.setText(chain.name);
        // An empty chain shows no items and no price; otherwise curGiftPkgIndex must be a valid
        // index into giftPkgInfos, or get throws.
        GiftPkgInfo pkg = chain.giftPkgInfos.isEmpty() ? null : chain.giftPkgInfos.get(chain.curGiftPkgIndex);
        props.updateAllData(pkg == null ? null : pkg.giftPkgItemInfos);
        props.notifyDataSetChanged();
        StringBuilder hint = new StringBuilder();
        // Seconds left are (endTime - server time) / 1000, truncated to int: with 90,500 left this
        // passes 90. appendCountdown decides what text, if any, that adds.
        Util.appendCountdown(hint, (int) ((chain.endTime - KGGiftStore.get().getConfig().syncServerTime()) / 1000), 7);
        // The space goes in only when the countdown wrote something, so a hint without a countdown
        // has no leading space.
        if (pkg != null) hint.append(hint.length() > 0 ? " " : "").append(pkg.timesHint());
        tv_hint.setText(hint);
        // Free packages show the localized free label instead of a price; price() stays "" until
        // the game has sent its IAP list.
        tv_price.setText(pkg == null ? "" : pkg.isFree() ? pkg.free() : pkg.price());
    }
}
