package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static Handler handler;

    public static Handler UIHandler() {
        return handler == null ? handler = new Handler(Looper.getMainLooper()) : handler;
    }

    public static void runOnUI(Runnable runnable) {
        UIHandler().post(runnable);
    }
}
