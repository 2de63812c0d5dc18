package com.lorlabex.tools.widget;

/**
 * Hears a window close, with what the window hands back (or null).
 */
public interface OnKGViewClosedListener {
    void onClosed(Object data);
}
