/*
 * Adds a FunViewGroup on top of the content of the activity FunSdk holds, filling it in both
 * directions. With no activity, or one that is finishing, it logs and shows nothing.
 */
package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;

/**
 * Shows a FunViewGroup full screen above the game's current activity (FunSdk.setActivity).
 */
public final class FunViewManager {
    private FunViewManager() {}

    public static void showView(FunViewGroup<?> view) {
        Activity activity = FunSdk.getActivity();
        if (activity == null || activity.isFinishing()) {
            FunLog.e("[FunViewManager|showView] no activity, call FunSdk.setActivity first");
            return;
        }
        // A view that already has a parent is left where it is, so showing the same view twice
        // adds it only once.
        if (view.getParent() == null) {
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
