package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;

import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.data.ItemPropInfo;

/**
 * The details of an item that holds a draw of other items: after name and description, one line
 * per possible item with its chance, amount and name.
 */
public class PropPkgDetailsView extends PropDetailsView {
    public PropPkgDetailsView(Context context, int[] anchorInWindow, GiftPkgItemInfo info) {
        super(context, anchorInWindow, info);
        for (ItemPropInfo prop : info.getItemPropInfos()) panel.addView(text(prop.getItemPropMsgSpan(), Color.WHITE, 20));
    }
}
