package com.lorlabex.giftstore.interfaces;

/**
 * A view the purchase flow (BuyProcessUtil) works on: loading while a claim runs, and a redraw
 * once the data changed.
 */
public interface IBuyProcessView {
    void showLoading();

    void hideLoading();

    void notifyUIDataChanged();
}
