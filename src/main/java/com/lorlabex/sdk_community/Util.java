package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.lorlabex.tools.KGTools;

/**
 * Turns the game to portrait for the community page and back to its own orientation afterwards.
 */
final class Util {
    private static Integer savedOrientation;

    private Util() {}

    static void forceVerticalScreen() {
        Activity activity = KGTools.getActivity();
        if (savedOrientation == null) {
            savedOrientation = activity.getRequestedOrientation();
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    static void restoreScreenOrientation() {
        if (savedOrientation != null) {
            KGTools.getActivity().setRequestedOrientation(savedOrientation);
            savedOrientation = null;
        }
    }
}
