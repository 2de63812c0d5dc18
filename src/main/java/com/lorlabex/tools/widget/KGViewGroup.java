package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGWindowManager;

/**
 * Base of every SDK window: a RelativeLayout shown over the game (KGTools.showKGView) that
 * registers with KGWindowManager while attached, unless it is used as a plain child
 * (setIsAddToWindowManager(false)). onAttached/onDetached are hooks for subclasses; the
 * bookkeeping does not depend on their super calls.
 */
public class KGViewGroup extends RelativeLayout implements INativeWindow {
    private String windowGroup;
    private String windowIdentifier;
    private boolean detached = true;
    private boolean addToWindowManager = true;
    private OnKGViewClosedListener closedListener;
    private Object closedData;

    public KGViewGroup(Context context) {
        super(context);
        windowIdentifier = getClass().getName();
        // A window takes the touches over its area, so they do not reach the game below.
        setClickable(true);
    }

    public void setWindowGroup(String group) {
        windowGroup = group;
    }

    public String getWindowGroup() {
        return windowGroup;
    }

    public void setWindowIdentifier(String identifier) {
        windowIdentifier = identifier;
    }

    public String getWindowIdentifier() {
        return windowIdentifier;
    }

    public void setIsAddToWindowManager(boolean add) {
        addToWindowManager = add;
    }

    public void setOnKGViewClosedListener(OnKGViewClosedListener listener) {
        closedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        if (addToWindowManager) {
            KGWindowManager.addWindow(this);
            // A window takes the focus, so that the back key comes to it (onBackPressed) first.
            setFocusableInTouchMode(true);
            requestFocus();
        }
        onAttached();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP) onBackPressed();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        KGWindowManager.removeWindow(this);
        onDetached();
        if (closedListener != null) closedListener.onClosed(closedData);
    }

    protected void onAttached() {
    }

    protected void onDetached() {
    }

    protected void onPause() {
    }

    public void onBackPressed() {
        closeCurrentWindow();
    }

    /** True until the view is first attached and again after it is detached. */
    public boolean isDetached() {
        return detached;
    }

    @Override
    public void closeCurrentWindow() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
        else KGWindowManager.removeWindow(this);
    }

    /** Closes and hands data to the OnKGViewClosedListener. */
    public void closeCurrentWindow(Object data) {
        closedData = data;
        closeCurrentWindow();
    }

    /** The view that holds the window's content. */
    public ViewGroup getRealView() {
        return this;
    }
}
