package com.lorlabex.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources by id or by name (in the app's package) and screen sizes.
 */
public final class UIUtil {
    private static final Map<String, Integer> VIEW_IDS = new HashMap<>();

    private UIUtil() {
    }

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /** The named string, or "" when the app has none. */
    public static String getString(Context context, String name) {
        int id = identifier(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static CharSequence getText(Context context, int resId) {
        return context.getText(resId);
    }

    public static int getDrawableId(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        return id == 0 ? null : context.getDrawable(id);
    }

    /** The named colour, or transparent when the app has none. */
    public static int getColor(Context context, String name) {
        int id = identifier(context, name, "color");
        return id == 0 ? 0 : context.getColor(id);
    }

    /** The named id; a name the app does not declare gets one generated id, the same on each call. */
    public static int getId(Context context, String name) {
        int id = identifier(context, name, "id");
        if (id != 0) return id;
        synchronized (VIEW_IDS) {
            Integer generated = VIEW_IDS.get(name);
            if (generated == null) VIEW_IDS.put(name, generated = View.generateViewId());
            return generated;
        }
    }

    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int scWidth() {
        return metrics().widthPixels;
    }

    public static int scHeight() {
        return metrics().heightPixels;
    }

    /** The width that keeps the drawable's aspect ratio at the given height. */
    public static int getRatioWidth(Drawable drawable, int height) {
        if (drawable == null || drawable.getIntrinsicHeight() <= 0) return height;
        return height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    /** The largest {width, height} with width/height == ratio that fits in maxWidth x maxHeight. */
    public static int[] calculateViewSize(int maxWidth, int maxHeight, float ratio) {
        int width = maxWidth;
        int height = (int) (width / ratio);
        if (height > maxHeight) {
            height = maxHeight;
            width = (int) (height * ratio);
        }
        return new int[]{width, height};
    }

    /** Scale that fits a design size {long side, short side} into the screen, either orientation. */
    public static float calculateScale(int[] designSize) {
        int longSide = Math.max(scWidth(), scHeight()), shortSide = Math.min(scWidth(), scHeight());
        int designLong = Math.max(designSize[0], designSize[1]), designShort = Math.min(designSize[0], designSize[1]);
        return Math.min(longSide * 1f / designLong, shortSide * 1f / designShort);
    }
}
