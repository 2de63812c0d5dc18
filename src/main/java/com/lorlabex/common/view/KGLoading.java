package com.lorlabex.common.view;

import android.content.Context;
import android.widget.ProgressBar;

import com.lorlabex.tools.KGTools;

/**
 * The spinner the SDK's pages show while they load.
 */
public class KGLoading extends ProgressBar {

    public KGLoading(Context context) {
        super(context);
    }

    /** style 0 is the plain spinner, on the SDK's activity. */
    public static KGLoading create(int style) {
        return new KGLoading(KGTools.getActivity());
    }
}
