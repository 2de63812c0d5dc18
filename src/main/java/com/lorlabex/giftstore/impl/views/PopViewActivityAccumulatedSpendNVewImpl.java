/*
 * Opens an accumulated-spend activity tab as a popup, with all layout and behaviour taken
 * unchanged from PopViewActivityImpl.
 */
package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.data.ActivityTabInfo;

/**
 * The popup of a accumulated-spend activity.
 */
public class PopViewActivityAccumulatedSpendNVewImpl extends PopViewActivityImpl {
    public PopViewActivityAccumulatedSpendNVewImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }
}
