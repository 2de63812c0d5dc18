package com.lorlabex.giftstore.impl.adapter;

/**
 * The items of a package on a big card, one row each.
 */
public class BigGiftPkgPropAdapter extends PropAdapter {
    public BigGiftPkgPropAdapter(int itemWidth, int itemHeight) {
        super(itemWidth, itemHeight, false);
    }
}
