/*
 * Forwards Adjust setup and event tracking from Unity to ObterexAdjustHelper, logging each call's
 * arguments first; setup calls the helper's static preInit, while events go through its singleton
 * instance.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;
import com.lorlabex.tools.KGLog;

public class ObterexAdjustWrapper {

    private static final String LOG_TAG = ObterexAdjustWrapper.class.getSimpleName();

    public static void adjustPreInit(final String apptoken, final String firstLaunchEventToken,final String trackerToken) {

        // All three tokens are written to the log in plain text before being passed on unchanged.
        KGLog.i(LOG_TAG, "adjust wrapper preInit apptoken = " + apptoken + " firstLaunchEventToken = " + firstLaunchEventToken+"trackerToken = "+trackerToken);

        ObterexAdjustHelper.preInit(apptoken, firstLaunchEventToken,trackerToken);
    }

    public static void adjustTrackEvent(String eventToken) {
        KGLog.i(LOG_TAG, "adjust wrapper trace event token = " + eventToken);
        ObterexAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }
}
