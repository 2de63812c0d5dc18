/*
 * Feeds the tab column. Every row is a RelativeLayout of the fixed row size, and each holder gets
 * the cutout, which it uses as the left margin of the tab name so the text clears the screen edge.
 * Binding passes the tab at the position.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

/**
 * The store's tab column; the cutout is the row's inset from the screen's edge.
 */
public class LeftTabAdapter extends KGAdapter<TabInfo, LeftTabHolder> {
    private final int itemWidth, itemHeight, cutout;

    public LeftTabAdapter(int itemWidth, int itemHeight, int cutout) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.cutout = cutout;
    }

    @Override
    public LeftTabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout item = new RelativeLayout(parent.getContext());
        item.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new LeftTabHolder(item, cutout);
    }

    @Override
    public void onBindViewHolder(LeftTabHolder holder, int position) {
        holder.bindHolder(data.get(position));
    }
}
