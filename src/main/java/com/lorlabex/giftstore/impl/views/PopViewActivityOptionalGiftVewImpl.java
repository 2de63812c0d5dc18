package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.data.ActivityTabInfo;

/**
 * The popup of a optional-package activity.
 */
public class PopViewActivityOptionalGiftVewImpl extends PopViewActivityImpl {
    public PopViewActivityOptionalGiftVewImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }
}
