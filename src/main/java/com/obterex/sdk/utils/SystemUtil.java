package com.obterex.sdk.utils;

import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;

public class SystemUtil {

    private static long serverTs;
    private static long seenAt;

    /** Now in ms by the server's clock (the timestamp given to obterexSDKInit plus the time since); 0 when none was given. */
    public static synchronized long getAppLiveTime() {
        long ts = ObterexSdk.configServerTs;
        if (ts <= 0) {
            return 0;
        }
        if (ts != serverTs) {
            serverTs = ts;
            seenAt = SystemClock.elapsedRealtime();
        }
        long ms = ts < 100000000000L ? ts * 1000 : ts;
        return ms + SystemClock.elapsedRealtime() - seenAt;
    }
}
