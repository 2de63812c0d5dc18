package com.lorlabex.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class KGTools {
    private static Activity activity;

    public static void init(Activity act) {
        activity = act;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static android.content.Context getAppContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    /** Shows a window over the game's content. */
    public static void showKGView(View view) {
        showKGView(getActivity(), view);
    }

    /** Shows a window over the content of the activity, filling it; null shows nothing. */
    public static void showKGView(Activity activity, View view) {
        if (view == null || activity == null) return;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
