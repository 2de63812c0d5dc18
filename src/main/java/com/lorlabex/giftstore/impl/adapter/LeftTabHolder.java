/*
 * Builds a tab row in code from a name that fills the row and a small oval dot at the top right.
 * bindHolder colours the name by isCurrent and shows the dot by dot. The column must be rebound
 * after either field changes for the row to update.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.utils.TypefaceManager;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

/**
 * A row of the store's tab column: the tab's name, lit when it is the current tab, and a red dot
 * while the tab has something new.
 */
public final class LeftTabHolder extends KGHolder<LeftTabHolder> {
    private final TextView tv_name;
    private final View v_dot;

    LeftTabHolder(RelativeLayout item, int cutout) {
        super(item);
        // The whole row is clickable, and the holder is its listener.
        item.setOnClickListener(this);
        tv_name = new TextView(item.getContext());
        tv_name.setGravity(Gravity.CENTER);
        tv_name.setSingleLine();
        tv_name.setTypeface(TypefaceManager.getCalistBFont());
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(24));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The name is inset by the cutout on the left and by 4 scaled units at the top and bottom,
        // so the backgrounds of neighbouring names do not touch.
        lp.leftMargin = cutout;
        lp.topMargin = lp.bottomMargin = KGGiftStore.realSize(4);
        item.addView(tv_name, lp);

        v_dot = new View(item.getContext());
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.rgb(229, 57, 53));
        v_dot.setBackground(dot);
        int size = KGGiftStore.realSize(16);
        RelativeLayout.LayoutParams dotLp = new RelativeLayout.LayoutParams(size, size);
        dotLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dotLp.topMargin = KGGiftStore.realSize(8);
        dotLp.rightMargin = KGGiftStore.realSize(8);
        item.addView(v_dot, dotLp);
    }

    void bindHolder(TabInfo tab) {
        tv_name.setText(tab.name);
        tv_name.setTextColor(tab.isCurrent ? Color.rgb(255, 236, 179) : Color.rgb(176, 190, 197));
        tv_name.setBackgroundColor(tab.isCurrent ? Color.rgb(121, 85, 72) : Color.rgb(38, 50, 56));
        // GONE rather than INVISIBLE; the dot is placed on its own against the parent, so hiding
        // it moves nothing else.
        v_dot.setVisibility(tab.dot ? View.VISIBLE : View.GONE);
    }
}
