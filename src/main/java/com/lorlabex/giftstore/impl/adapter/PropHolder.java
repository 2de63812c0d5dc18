/*
 * Builds an item cell in code and fills it in bind. The cell has a frame picture by quality, the
 * item's picture on top, its count at the bottom right, and a name to the right when the cell is
 * laid out as a row.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.utils.GiftImgLoader;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

/**
 * An item of a package: its picture in the frame of its quality and its count; as a row (wider
 * than high) also its name in the quality's colour. A tap passes the row or cell on.
 */
public final class PropHolder extends KGHolder<PropHolder> {
    private final ImageView iv_frame, iv_icon;
    private final TextView tv_nums, tv_name;
    private final boolean isCardPool;

    PropHolder(RelativeLayout item, int width, int height, boolean isCardPool) {
        super(item);
        this.isCardPool = isCardPool;
        item.setOnClickListener(this);
        // A row is a cell wider than 1.5 times its height in integer math: height 56 gives 84, so
        // width 100 is a row and width 80 a square cell.
        boolean row = width > height * 3 / 2;
        // The frame is square: the full height in a row, otherwise the shorter side.
        int icon = row ? height : Math.min(width, height);
        iv_frame = new ImageView(item.getContext());
        // The frame needs an id before the count and the name are placed against it.
        iv_frame.setId(VTools.getId());
        iv_frame.setScaleType(ImageView.ScaleType.FIT_XY);
        item.addView(iv_frame, new RelativeLayout.LayoutParams(icon, icon));
        iv_icon = new ImageView(item.getContext());
        iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(icon * 4 / 5, icon * 4 / 5);
        // The picture is 4/5 of the frame and inset by 1/10 on the left and top, so it sits
        // centred: a 50 px frame gives a 40 px picture at 5 px.
        lp.leftMargin = lp.topMargin = icon / 10;
        item.addView(iv_icon, lp);
        tv_nums = new TextView(item.getContext());
        tv_nums.setTextColor(Color.WHITE);
        tv_nums.setShadowLayer(1, 1, 1, Color.BLACK);
        // Text sizes are in pixels and never below 8.
        tv_nums.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, icon / 4f));
        RelativeLayout.LayoutParams numsLp = new RelativeLayout.LayoutParams(icon, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numsLp.addRule(RelativeLayout.ALIGN_BOTTOM, iv_frame.getId());
        tv_nums.setGravity(Gravity.END);
        item.addView(tv_nums, numsLp);
        tv_name = new TextView(item.getContext());
        tv_name.setSingleLine();
        tv_name.setGravity(Gravity.CENTER_VERTICAL);
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, height / 2.5f));
        RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        nameLp.addRule(RelativeLayout.RIGHT_OF, iv_frame.getId());
        nameLp.leftMargin = height / 5;
        if (row) item.addView(tv_name, nameLp);
    }

    void bind(GiftPkgItemInfo info) {
        ImgLoader.load(info.defQualityImg(isCardPool)).into(iv_frame);
        GiftImgLoader.load(info.img()).into(iv_icon);
        tv_nums.setText(info.nums);
        tv_name.setText(info.name);
        tv_name.setTextColor(info.getQualityColor());
    }
}
