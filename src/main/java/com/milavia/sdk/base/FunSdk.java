package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;

import com.milavia.sdk.base.interfaces.BIInterface;

/**
 * Holds what the milavia modules share: the game's current activity, the application context and
 * the BI sink that module events go to.
 */
public final class FunSdk {
    private static Activity sActivity;
    private static Context sAppContext;
    private static BIInterface sBiInterface;

    private FunSdk() {}

    public static void setActivity(Activity activity) {
        sActivity = activity;
        if (activity != null) {
            sAppContext = activity.getApplicationContext();
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            sAppContext = context.getApplicationContext();
        }
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setBiInterface(BIInterface biInterface) {
        sBiInterface = biInterface;
    }

    public static BIInterface getBiInterface() {
        return sBiInterface;
    }
}
