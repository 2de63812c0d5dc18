package com.lorlabex.giftstore.impl.adapter;

/**
 * The items of a package on a small card, one row each.
 */
public class SmallGiftPkgPropsAdapter extends PropAdapter {
    public SmallGiftPkgPropsAdapter(int itemWidth, int itemHeight) {
        super(itemWidth, itemHeight, false);
    }
}
