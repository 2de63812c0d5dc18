package com.lorlabex.tools.widget;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ProgressBar;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

/**
 * A full-screen mask with a spinner that blocks the game while a payment runs. It closes itself
 * after the given time; a cancelable mask also closes on a tap.
 */
public class KGMaskView extends KGViewGroup {
    private final Activity activity;
    private final Runnable autoClose = new Runnable() {
        @Override
        public void run() {
            closeCurrentWindow();
        }
    };

    public KGMaskView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        ProgressBar spinner = new ProgressBar(activity);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(spinner, lp);
        setCancelable(false);
    }

    public void setCancelable(boolean cancelable) {
        setOnClickListener(cancelable ? v -> closeCurrentWindow() : null);
        setClickable(true);
    }

    public void showAndAutoClose(long seconds) {
        KGTools.showKGView(activity, this);
        resetCloseTime(seconds);
    }

    /** Starts the close countdown again from now. */
    public void resetCloseTime(long seconds) {
        ThreadUtil.UIHandler().removeCallbacks(autoClose);
        ThreadUtil.UIHandler().postDelayed(autoClose, Math.min(seconds, Long.MAX_VALUE / 1000) * 1000);
    }

    @Override
    protected void onDetached() {
        ThreadUtil.UIHandler().removeCallbacks(autoClose);
    }
}
