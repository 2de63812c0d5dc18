package com.milavia.sdk.base.widget.fun_view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A full-screen view of the milavia modules, shown by FunViewManager.showView. onAttached and
 * onDetached follow the window; closeCurrentView removes it (and does nothing when not shown).
 */
public abstract class FunViewGroup<T> extends RelativeLayout {

    public FunViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onDetached();
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    public void closeCurrentView() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
