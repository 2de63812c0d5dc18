/*
 * Lists a package's items in cells of one fixed size. Each new cell is a RelativeLayout of
 * itemWidth by itemHeight. The size and isCardPool go to each PropHolder, which picks its layout
 * from the size and its frame picture from isCardPool.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

/**
 * The items of a package, each in a cell of the given size (PropHolder).
 */
public class PropAdapter extends KGAdapter<GiftPkgItemInfo, PropHolder> {
    private final int itemWidth, itemHeight;
    private final boolean isCardPool;

    public PropAdapter(int itemWidth, int itemHeight, boolean isCardPool) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.isCardPool = isCardPool;
    }

    @Override
    public PropHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout item = new RelativeLayout(parent.getContext());
        item.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new PropHolder(item, itemWidth, itemHeight, isCardPool);
    }

    @Override
    public void onBindViewHolder(PropHolder holder, int position) {
        // Binds the item at the position from the adapter's data list.
        holder.bind(data.get(position));
    }
}
