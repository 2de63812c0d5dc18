package com.lorlabex.giftstore.impl.adapter;

/**
 * The items of an activity's package, in square cells; isCardPool picks the hero frames.
 */
public class ActivitySingleGiftPkgPropAdapter extends PropAdapter {
    public ActivitySingleGiftPkgPropAdapter(int itemWidth, int itemHeight) {
        super(itemWidth, itemHeight, false);
    }

    /** The sizes come scaled already; the scale is the page's. */
    public ActivitySingleGiftPkgPropAdapter(int itemWidth, int itemHeight, float scale, boolean isCardPool) {
        super(itemWidth, itemHeight, isCardPool);
    }
}
