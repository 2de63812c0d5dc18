/*
 * Robolectric test that sends a custom event, an action, a monitoring log and a raw log line
 * through ObterexBiWrapper. It checks that each one reaches the collector under its own tag
 * suffix: custom, action, eagle and game.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.TestGame.awaitEvent;
import static org.junit.Assert.assertEquals;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.stub.LogCollectorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObterexBiWrapperTest {
    private static final String TAG = LogCollectorHandler.BI_APP_TAG;

    @Test
    public void unityEventsActionsAndLogsReachTheCollector() throws Exception {
        TestGame.install();
        // Action reporting is switched on with a threshold of 1, and a user is logged in before
        // the traces, because the action line is looked up by that user's fpid.
        ObterexSdk.isBiActionLogReport = true;
        ObterexSdk.biActionLogThreshold = 1;
        ObterexSdk.logUserLogin("fp-300");

        ObterexBiWrapper.traceEvent("unity_event", "{\"stage\":\"boss\"}");
        ObterexBiWrapper.traceAction("unity_action", "{\"button\":\"buy\"}");
        ObterexBiWrapper.traceMonitoringLog("unity_monitor", "{\"fps\":\"24\"}");
        ObterexBiWrapper.traceLog("{\"event\":\"unity_log\",\"note\":\"raw line\"}");
        // Flushed so that buffered events are sent before the waits.
        ObterexBi.getInstance().flush();

        assertEquals("boss", awaitEvent(TAG + ".custom", "unity_event").getJSONObject("detail").getString("stage"));
        assertEquals("unity_action", awaitEvent(TAG + ".action", "action", "fp-300").getString("action_name"));
        assertEquals("24", awaitEvent(TAG + ".eagle", "unity_monitor").getJSONObject("details").getString("fps"));
        assertEquals("raw line", awaitEvent(TAG + ".game", "unity_log").getString("note"));
    }
}
