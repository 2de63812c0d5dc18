package com.lorlabex.tools.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.ProgressBar;

/**
 * A loading window: a spinner in the middle of a translucent cover. Used as a child of another
 * view after setIsAddToWindowManager(false).
 */
public class KGLoadingView extends KGViewGroup {
    public KGLoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(96, 0, 0, 0));
        ProgressBar spinner = new ProgressBar(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(spinner, lp);
    }
}
