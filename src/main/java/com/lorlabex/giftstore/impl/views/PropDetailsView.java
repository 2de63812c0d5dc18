package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * The details of a tapped item: a panel by the item (its right edge at anchor x, its top at anchor
 * y) with the name in the quality's colour and the description. A tap anywhere closes it.
 */
public class PropDetailsView extends KGViewGroup {
    protected final LinearLayout panel;

    public PropDetailsView(Context context, int[] anchorInWindow, GiftPkgItemInfo info) {
        super(context);
        setOnClickListener(v -> closeCurrentWindow());
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = KGGiftStore.realSize(16);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(235, 25, 25, 30));
        bg.setStroke(Math.max(1, KGGiftStore.realSize(2)), info.getQualityColor());
        panel.setBackground(bg);
        panel.addView(text(info.name, info.getQualityColor(), 26));
        if (info.desc != null && !info.desc.isEmpty()) panel.addView(text(info.desc, Color.WHITE, 20));
        int width = KGGiftStore.realSize(360);
        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.max(0, Math.min(anchorInWindow[0], UIUtil.scWidth() - width));
        lp.topMargin = Math.max(0, anchorInWindow[1]);
        addView(panel, lp);
    }

    protected TextView text(CharSequence value, int color, float size) {
        TextView tv = new TextView(getContext());
        tv.setText(value);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(size));
        return tv;
    }

    @Override
    protected void onAttached() {
        // The anchor is in window coordinates; the parent may not start at the window's origin.
        int[] parent = new int[2];
        ((View) getParent()).getLocationInWindow(parent);
        LayoutParams lp = (LayoutParams) panel.getLayoutParams();
        lp.leftMargin = Math.max(0, lp.leftMargin - parent[0]);
        lp.topMargin = Math.max(0, lp.topMargin - parent[1]);
        panel.setLayoutParams(lp);
    }
}
