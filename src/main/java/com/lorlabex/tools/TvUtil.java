package com.lorlabex.tools;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Sets a text and shrinks the text size (from the paint's current size) until it fits the box.
 */
public final class TvUtil {
    private TvUtil() {
    }

    public static void autoFitText(TextView tv, CharSequence text, int width, int height) {
        fit(tv, text, width - tv.getPaddingLeft() - tv.getPaddingRight(), height - tv.getPaddingTop() - tv.getPaddingBottom());
    }

    public static void autoFitTextWithNoPadding(TextView tv, String text, int width, int height) {
        tv.setIncludeFontPadding(false);
        fit(tv, text, width, height);
    }

    /** Fits the text on as many lines as needed; returns the number of lines. */
    public static int autoFitMoreLine(TextView tv, String text, int width, int height) {
        TextPaint paint = tv.getPaint();
        CharSequence value = text == null ? "" : text;
        int w = Math.max(1, width - tv.getPaddingLeft() - tv.getPaddingRight());
        int h = height - tv.getPaddingTop() - tv.getPaddingBottom();
        float size = paint.getTextSize();
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), paint, w).build();
        while (size > 1 && layout.getHeight() > h) {
            paint.setTextSize(--size);
            layout = StaticLayout.Builder.obtain(value, 0, value.length(), paint, w).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        }
        tv.setSingleLine(false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.setText(value);
        return layout.getLineCount();
    }

    private static void fit(TextView tv, CharSequence text, int width, int height) {
        TextPaint paint = tv.getPaint();
        CharSequence value = text == null ? "" : text;
        float size = paint.getTextSize();
        while (size > 1 && (paint.measureText(value, 0, value.length()) > width || paint.getFontMetrics(null) > height)) {
            paint.setTextSize(--size);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.setText(value);
    }
}
