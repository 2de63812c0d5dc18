/*
 * Shows a list of gift package chains as cards, choosing a wide or a narrow card for each item
 * from its isRecommend flag. getItemViewType picks the type, and onCreateViewHolder builds a
 * RelativeLayout of that type's width and the matching holder. Both bind paths cast the holder
 * back by its class and hand it the item, with or without a payload. Every card has the same
 * height, the one given to the constructor.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

/**
 * The chains of a gift package tab, side by side: a recommended chain as a big card, the others
 * as small cards.
 */
public class RightGiftPkgAdapter extends KGAdapter<GiftPkgChainInfo, KGHolder<?>> {
    /**
     * View types returned by getItemViewType and read back in onCreateViewHolder to pick the card
     * width and holder class.
     */
    private static final int BIG = 1, SMALL = 0;
    private final int itemHeight;

    public RightGiftPkgAdapter(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the value 1 counts as recommended; any other value, such as 0 or 2, gives a small
        // card.
        return data.get(position).isRecommend == 1 ? BIG : SMALL;
    }

    @Override
    public KGHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout item = new RelativeLayout(parent.getContext());
        // Turning off clipping lets the holder's children draw past the card's own bounds.
        item.setClipChildren(false);
        // The width is 850 design units for a big card and 376 for a small one, scaled to the
        // screen by realSize; the height is the same for both.
        int width = KGGiftStore.realSize(viewType == BIG ? 850 : 376);
        item.setLayoutParams(new RecyclerView.LayoutParams(width, itemHeight));
        return viewType == BIG ? new BigGiftPkgHolder(item) : new SmallGiftPkgHolder(item);
    }

    @Override
    public void onBindViewHolder(KGHolder<?> holder, int position) {
        // The holder's class, not the view type, picks the bind call; this is sound because
        // onCreateViewHolder always pairs BIG with BigGiftPkgHolder and SMALL with
        // SmallGiftPkgHolder.
        if (holder instanceof BigGiftPkgHolder) ((BigGiftPkgHolder) holder).bindHolder(data.get(position));
        else ((SmallGiftPkgHolder) holder).bindHolder(data.get(position));
    }

    @Override
    protected void onBindPayload(KGHolder<?> holder, int position, Object payload) {
        if (holder instanceof BigGiftPkgHolder) ((BigGiftPkgHolder) holder).bindHolder(data.get(position), payload);
        else ((SmallGiftPkgHolder) holder).bindHolder(data.get(position), payload);
    }
}
