/*
 * Holds the application context for the platform and hooks the activity tracker into that
 * application.
 */
package com.obterex.sdk.fpx.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.milavia.sdk.base.FunSdk;
import com.obterex.sdk.fpx.core.base.ActivityStackManager;

/**
 * The platform's context, set by BaseWrapperManager.attachBaseContext, which also starts following
 * the game's activities.
 */
public final class FPXInternal {
    private static final FPXInternal sInstance = new FPXInternal();
    private Context mContext;

    private FPXInternal() {}

    public static FPXInternal getInstance() {
        return sInstance;
    }

    public void attachBaseContext(Application application, Context context) {
        // When application is null, the context's application context is cast instead, so context
        // must then be non-null.
        Application app = application != null ? application : (Application) context.getApplicationContext();
        mContext = app;
        FunSdk.setAppContext(app);
        // Unregistering first stops repeated calls from registering the same callbacks twice,
        // which would deliver every lifecycle event twice.
        app.unregisterActivityLifecycleCallbacks(ActivityStackManager.getInstance());
        app.registerActivityLifecycleCallbacks(ActivityStackManager.getInstance());
        if (context instanceof Activity) {
            // Gives the tracker the calling activity before any lifecycle callback arrives.
            ActivityStackManager.getInstance().setGameActivity((Activity) context);
        }
    }

    public Context getContext() {
        return mContext;
    }
}
