package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.data.ActivityTabInfo;

/**
 * The popup of a first-charge activity.
 */
public class PopViewFirstChargeViewImpl extends PopViewActivityImpl {
    public PopViewFirstChargeViewImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }
}
