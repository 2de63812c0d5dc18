package com.lorlabex.giftstore.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * The item frames' glow by quality, and the shake of a box that can be opened.
 */
public final class AnimationUtil {
    private static final int[] QUALITY_COLORS = {
            0xFF9E9E9E, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0, 0xFFFF9800, 0xFFF44336, 0xFFFFEB3B, 0xFF00BCD4};

    private AnimationUtil() {
    }

    /** A repeating glow of the quality's colour: fading in and out over eight frames. */
    private static AnimationDrawable glow(int quality) {
        AnimationDrawable animation = new AnimationDrawable();
        int color = QUALITY_COLORS[quality - 1];
        int[] alphas = {0, 40, 80, 120, 160, 120, 80, 40};
        for (int alpha : alphas) {
            animation.addFrame(new ColorDrawable(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))), 100);
        }
        animation.setOneShot(false);
        return animation;
    }

    public static AnimationDrawable getQuality_1() {
        return glow(1);
    }

    public static AnimationDrawable getQuality_2() {
        return glow(2);
    }

    public static AnimationDrawable getQuality_3() {
        return glow(3);
    }

    public static AnimationDrawable getQuality_4() {
        return glow(4);
    }

    public static AnimationDrawable getQuality_5() {
        return glow(5);
    }

    public static AnimationDrawable getQuality_6() {
        return glow(6);
    }

    public static AnimationDrawable getQuality_7() {
        return glow(7);
    }

    public static AnimationDrawable getQuality_8() {
        return glow(8);
    }

    /**
     * Shakes the view (rotating by +-degrees while scaling between the two scales) again and
     * again, each round taking the given time; returns the started animator.
     */
    public static ObjectAnimator startShakeByPropertyAnim(View view, float scaleSmall, float scaleLarge, float degrees, long duration) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scaleSmall, scaleLarge, scaleLarge, scaleLarge, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scaleSmall, scaleLarge, scaleLarge, scaleLarge, 1f);
        PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, -degrees, degrees, -degrees, degrees, 0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotate);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        return animator;
    }
}
