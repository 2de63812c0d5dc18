package com.milavia.sdk.base.utils;

import android.view.View;

public final class FunResUtil {
    private FunResUtil() {}

    /** A fresh id for a view built in code. */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
