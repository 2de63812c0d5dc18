package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main-thread handler and the worker threads of the SDK. UIHandler() is the one handler that
 * ThreadPools hands out too, so a task posted through either is removed through either.
 */
public final class ThreadUtil {
    private static Handler uiHandler;
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private ThreadUtil() {
    }

    public static synchronized Handler UIHandler() {
        if (uiHandler == null || uiHandler.getLooper() != Looper.getMainLooper()) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUI(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else UIHandler().post(runnable);
    }

    public static void runOnUI(Runnable runnable, long delayMillis) {
        UIHandler().postDelayed(runnable, delayMillis);
    }

    public static void start(Runnable runnable) {
        WORKERS.execute(runnable);
    }
}
