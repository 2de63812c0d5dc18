/*
 * Adds a fixed gap between neighbouring items of a RecyclerView: to the right of each item when a
 * LinearLayoutManager lays the list out horizontally, below it otherwise, and none after the last
 * item.
 */
package com.lorlabex.giftstore.impl.diveder;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A gap of the given size after each item but the last, along the list.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private final int space;

    public RecyclerViewDivider(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter position gets no offset, so the list ends flush with its final item.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) return;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Vertical lists, and layout managers that are not a LinearLayoutManager or one of its
        // subclasses, get the gap at the bottom.
        if (manager instanceof LinearLayoutManager && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL) outRect.right = space;
        else outRect.bottom = space;
    }
}
