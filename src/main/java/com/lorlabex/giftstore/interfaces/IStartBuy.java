package com.lorlabex.giftstore.interfaces;

import com.lorlabex.giftstore.data.PayParams;

/**
 * A view that starts the purchase of a package.
 */
public interface IStartBuy {
    void startBuy(PayParams payParams);
}
