/*
 * Starts the Adjust SDK in its production environment from the current activity, then tracks a
 * first-launch event once per install by marking it in local storage. The shared instance tracks
 * further events by token and reads the Adjust device id.
 */
package com.obterex.sdk.marketing.adjust;

import android.app.Activity;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.lorlabex.tools.KGLog;

/**
 * Starts Adjust for the game, tracks the game's events and gives the Adjust device id that BI events
 * carry as "adid". The first-launch event is tracked once per install.
 */
public class ObterexAdjustHelper {
    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();
    private static final String KEY_FIRST_LAUNCH_TRACKED = "OBTEREX_ADJUST_FIRST_LAUNCH_TRACKED";
    private static final ObterexAdjustHelper instance = new ObterexAdjustHelper();

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    public static void preInit(String appToken, String firstLaunchEventToken, String trackerToken) {
        Activity activity = ContextUtils.getCurrentActivity();
        // Without an activity or an app token, Adjust is not started at all and the first-launch
        // event is not tracked either.
        if (activity == null || TextUtils.isEmpty(appToken)) {
            KGLog.e(LOG_TAG, "adjust preInit needs an activity and an app token");
            return;
        }
        AdjustConfig config = new AdjustConfig(activity.getApplicationContext(), appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        if (!TextUtils.isEmpty(trackerToken)) {
            config.setDefaultTracker(trackerToken);
        }
        Adjust.onCreate(config);
        // Only a missing stored value counts as first launch; the token saved after tracking makes
        // every later preInit skip it, even with a different token.
        if (!TextUtils.isEmpty(firstLaunchEventToken) && LocalStorageUtils.retrieve(KEY_FIRST_LAUNCH_TRACKED, null) == null) {
            getInstance().adjustTrackEvent(firstLaunchEventToken);
            LocalStorageUtils.save(KEY_FIRST_LAUNCH_TRACKED, firstLaunchEventToken);
        }
    }

    public void adjustTrackEvent(String eventToken) {
        // An empty or null token is dropped without a log.
        if (TextUtils.isEmpty(eventToken)) {
            return;
        }
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public String getAdjustId() {
        return Adjust.getAdid();
    }
}
