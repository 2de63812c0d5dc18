package com.lorlabex.tools;

import android.os.Handler;

/**
 * Thread access in the form the gift store uses; the main handler is ThreadUtil's.
 */
public final class ThreadPools {
    private static final ThreadPools INSTANCE = new ThreadPools();

    public static ThreadPools getInstance() {
        return INSTANCE;
    }

    public Handler getMainHandler() {
        return ThreadUtil.UIHandler();
    }

    public static void postToUI(Runnable runnable) {
        ThreadUtil.UIHandler().post(runnable);
    }
}
