/*
 * Loads the title font from the app assets on first request and hands the same Typeface to every
 * later caller.
 */
package com.lorlabex.giftstore.utils;

import android.graphics.Typeface;

import com.lorlabex.tools.KGTools;

/**
 * The store's title font, loaded once from the assets.
 */
public final class TypefaceManager {
    private static Typeface calistB;

    private TypefaceManager() {
    }

    /**
     * Synchronized so that first calls made at the same time create a single Typeface.
     */
    public static synchronized Typeface getCalistBFont() {
        if (calistB == null) calistB = Typeface.createFromAsset(KGTools.getAppContext().getAssets(), "fonts/CALISTB.TTF");
        return calistB;
    }
}
