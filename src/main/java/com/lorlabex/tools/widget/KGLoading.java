/*
 * A ProgressBar subclass that adds nothing beyond the context constructor.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner.
 */
public class KGLoading extends ProgressBar {
    public KGLoading(Context context) {
        super(context);
    }
}
