package com.milavia.sdk.base.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Turns sizes given on a design canvas (e.g. 750x1334) into pixels of this screen, scaled so that
 * the canvas fits the screen in either orientation.
 */
public final class FunSizeAdapter {
    private final float scale;

    private FunSizeAdapter(float scale) {
        this.scale = scale;
    }

    public static FunSizeAdapter obtain(int designWidth, int designHeight) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float longScale = (float) Math.max(dm.widthPixels, dm.heightPixels) / Math.max(designWidth, designHeight);
        float shortScale = (float) Math.min(dm.widthPixels, dm.heightPixels) / Math.min(designWidth, designHeight);
        return new FunSizeAdapter(Math.min(longScale, shortScale));
    }

    public int realSize(float size) {
        return (int) (size * scale);
    }
}
