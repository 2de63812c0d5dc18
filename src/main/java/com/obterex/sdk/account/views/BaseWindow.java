package com.obterex.sdk.account.views;

import android.widget.PopupWindow;

import com.obterex.sdk.utils.ContextUtils;

/**
 * A window of the account module, kept in WindowManager's stack.
 */
public abstract class BaseWindow extends PopupWindow {
    final WindowId id;

    protected BaseWindow(WindowId id) {
        super(ContextUtils.getCurrentActivity());
        this.id = id;
    }

    /** Takes the window off the screen; it stays in the stack. */
    public void hide() {
        super.dismiss();
    }

    /** Closes this window and shows the one below it. */
    public void back() {
        WindowManager.getInstance().popWindow();
    }

    static BaseWindow createWindowById(WindowId windowId) {
        throw new UnsupportedOperationException("no window for " + windowId);
    }
}
