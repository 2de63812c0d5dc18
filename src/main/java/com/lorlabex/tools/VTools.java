package com.lorlabex.tools;

import android.view.View;

/**
 * View helpers for views built in code.
 */
public final class VTools {
    private VTools() {
    }

    /** A new id, unique among generated ids, for RelativeLayout rules. */
    public static int getId() {
        return View.generateViewId();
    }
}
