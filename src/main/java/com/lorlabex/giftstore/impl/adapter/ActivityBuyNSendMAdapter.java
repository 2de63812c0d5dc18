/*
 * Shows a list of package chains as fixed-size cards. Each new row is a RelativeLayout of
 * itemWidth by itemHeight, and the same size goes to the holder, which lays its column out to
 * match. Binding hands the chain at the position to the holder.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

/**
 * The chains of a buy-n-send-m activity, one card each.
 */
public class ActivityBuyNSendMAdapter extends KGAdapter<GiftPkgChainInfo, ActivityBuyNSendMGiftPkgHolder> {
    private final int itemWidth, itemHeight;

    public ActivityBuyNSendMAdapter(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public ActivityBuyNSendMGiftPkgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout item = new RelativeLayout(parent.getContext());
        item.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        return new ActivityBuyNSendMGiftPkgHolder(item, itemWidth, itemHeight);
    }

    @Override
    public void onBindViewHolder(ActivityBuyNSendMGiftPkgHolder holder, int position) {
        // The holder reads the chain each time it is bound, so a changed curGiftPkgIndex only
        // shows once the row is rebound.
        holder.bindHolder(data.get(position));
    }
}
