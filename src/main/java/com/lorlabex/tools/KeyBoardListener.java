package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard shows or hides over the activity, and its height, from the
 * window's visible frame.
 */
public class KeyBoardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View decorView;
    private OnKeyBoardChangeListener listener;
    private int keyboardHeight;

    public KeyBoardListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
    }

    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        this.listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void unRegisterKeyBoardChangeListener() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int height = decorView.getHeight() - visible.bottom;
        // less than an eighth of the window is a navigation bar, not a keyboard
        int shown = height > decorView.getHeight() / 8 ? height : 0;
        if (listener == null || shown == keyboardHeight) return;
        keyboardHeight = shown;
        if (shown > 0) listener.keyBoardShow(shown);
        else listener.keyBoardHide(0);
    }

    public interface OnKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
