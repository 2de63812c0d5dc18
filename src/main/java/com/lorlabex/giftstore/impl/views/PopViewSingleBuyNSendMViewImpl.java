package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.data.ActivityTabInfo;

/**
 * The popup of a single-buy-n-send-m activity.
 */
public class PopViewSingleBuyNSendMViewImpl extends PopViewActivityImpl {
    public PopViewSingleBuyNSendMViewImpl(ActivityTabInfo tabInfo) {
        super(tabInfo);
    }
}
