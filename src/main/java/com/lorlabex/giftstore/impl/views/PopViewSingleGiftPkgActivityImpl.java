package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.data.ActivityTabInfo;

/**
 * The popup of a single-gift-package activity.
 */
public class PopViewSingleGiftPkgActivityImpl extends PopViewActivityImpl {
    public PopViewSingleGiftPkgActivityImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }
}
