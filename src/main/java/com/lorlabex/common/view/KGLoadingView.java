package com.lorlabex.common.view;

/**
 * The loading cover sized for a scaled window.
 */
public class KGLoadingView extends com.lorlabex.tools.widget.KGLoadingView {
    public KGLoadingView(android.content.Context context) {
        super(context);
    }

    public static KGLoadingView create(float scale) {
        return new KGLoadingView(com.lorlabex.tools.KGTools.getActivity());
    }
}
