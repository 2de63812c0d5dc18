package com.lorlabex.cms.views;

import android.app.Activity;

/**
 * The popup of the game "gog"; it shows and behaves as KGPopWebView.
 */
public class KGGOGPopWebView extends KGPopWebView {
    public KGGOGPopWebView(Activity context, String popWinId) {
        super(context, popWinId);
    }
}
