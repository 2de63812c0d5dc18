package com.milavia.sdk.base.utils.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the UI thread, in the order it is posted.
 */
public final class ThreadUtil {
    private ThreadUtil() {}

    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
