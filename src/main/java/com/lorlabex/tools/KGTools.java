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

    /** Shows a window over the game's content. */
    public static void showKGView(View view) {
        ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
