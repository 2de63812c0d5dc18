/*
 * Tracks the activity most recently created or resumed, which is the one in front, and passes each
 * new one to FunSdk too. FPXInternal registers it as the application's lifecycle callbacks, so it
 * sees every activity of the app, not just the game's.
 */
package com.obterex.sdk.fpx.core.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.milavia.sdk.base.FunSdk;

import java.lang.ref.WeakReference;

/**
 * Follows the game's activities (registered by FPXInternal) and keeps the one in front, also
 * handing it to FunSdk for the milavia views.
 */
public final class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStackManager sInstance = new ActivityStackManager();
    /**
     * Weak, so a held activity can still be garbage collected; get() may return null.
     */
    private WeakReference<Activity> mGameActivity = new WeakReference<>(null);

    private ActivityStackManager() {}

    public static ActivityStackManager getInstance() {
        return sInstance;
    }

    public Activity getGameActivity() {
        return mGameActivity.get();
    }

    public void setGameActivity(Activity activity) {
        mGameActivity = new WeakReference<>(activity);
        FunSdk.setActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setGameActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume also sets it, so returning from another activity makes the resumed one current
        // again.
        setGameActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears it only when the destroyed activity is the current one, so destroying a
        // background activity leaves the front one in place.
        if (mGameActivity.get() == activity) {
            mGameActivity = new WeakReference<>(null);
        }
    }
}
