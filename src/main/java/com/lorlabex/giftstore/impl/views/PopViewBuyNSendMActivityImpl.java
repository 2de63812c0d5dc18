package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.data.ActivityTabInfo;

/**
 * The popup of a buy-n-send-m activity.
 */
public class PopViewBuyNSendMActivityImpl extends PopViewActivityImpl {
    public PopViewBuyNSendMActivityImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }
}
