package com.lorlabex.tools.widget;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner for web pages.
 */
public class KGLoading2 extends ProgressBar {
    public KGLoading2(Context context) {
        super(context);
    }
}
