/*
 * Shows a short centred toast whose view is a white-text TextView padded 12 dp above and below and
 * 24 dp at the sides. It uses the given background resource or, when bgResId is 0, translucent
 * black.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short toast with the SDK's own background.
 */
public final class IToast {
    private IToast() {
    }

    public static void show(Context context, CharSequence message, int bgResId) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // Density turns dp into pixels: at density 2.0 pad is 24 px, so the sides get 48 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad * 2, pad, pad * 2, pad);
        if (bgResId != 0) text.setBackgroundResource(bgResId);
        else text.setBackgroundColor(Color.argb(200, 0, 0, 0));
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
