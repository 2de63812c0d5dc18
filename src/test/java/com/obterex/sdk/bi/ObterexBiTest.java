/*
 * Runs the analytics facade end to end. SDK calls for login, new user, payment and the lifecycle
 * steps, plus direct trace calls, produce lines that must reach the collector under the BI tag's
 * .custom, .core, .action, .finance and .eagle streams. TestGame helpers wait for a named event,
 * optionally for a given fpid, and actions counts matching lines on the .action stream. setUp
 * turns action logging on with a threshold of 2.
 */
package com.obterex.sdk.bi;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.awaitEvent;
import static com.obterex.sdk.TestGame.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObterexBiTest {
    private static final String TAG = com.obterex.stub.LogCollectorHandler.BI_APP_TAG;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestGame.install();
        ObterexSdk.isBiActionLogReport = true;
        ObterexSdk.biActionLogThreshold = 2;
    }

    @Test
    public void gameEventsActionsAndMonitoringLogsReachTheCollector() throws Exception {
        // The eas_report and session_start lines checked below must carry this fpid as well.
        ObterexSdk.logUserLogin("fp-100");
        ObterexBi bi = ObterexBi.getInstance();
        bi.traceEvent("level_up", new JSONObject().put("level", 3));
        bi.traceEvent("quest_done", new JSONObject().put("quest", "q1"));
        bi.traceAction("open_bag", "{\"slot\":1}");
        bi.traceAction("close_bag", null);
        bi.traceMonitoringLog("cdn_error", "{\"url\":\"https://cdn.example/a.png\"}");
        bi.flush();

        String session = ContextUtils.getSessionId();
        for (String name : new String[]{"level_up", "quest_done", "eas_report"}) {
            JSONObject line = awaitEvent(TAG + ".custom", name, "fp-100");
            // Every custom line carries the current session id, the BI tag as app_id and a
            // device_id property.
            assertEquals(session, line.getString("session_id"));
            assertEquals(TAG, line.getString("app_id"));
            assertTrue(line.getJSONObject("properties").has("device_id"));
        }
        assertEquals(3, awaitEvent(TAG + ".custom", "level_up").getJSONObject("detail").getInt("level"));
        assertEquals(session, awaitEvent(TAG + ".core", "session_start", "fp-100").getString("session_id"));
        // Waits for the later action, after which the earlier one must have arrived exactly once.
        await(() -> actions("close_bag") == 1);
        assertEquals(1, actions("open_bag"));
        // Monitoring lines go to .eagle, with their payload under details rather than detail and
        // the fpid at the top level.
        JSONObject monitoring = awaitEvent(TAG + ".eagle", "cdn_error");
        assertEquals("fp-100", monitoring.getString("fpid"));
        assertEquals("https://cdn.example/a.png", monitoring.getJSONObject("details").getString("url"));
    }

    @Test
    public void sdkLifeEventsAndLinesWaitingAtPauseArrive() throws Exception {
        ObterexSdk.onStart(activity);
        ObterexSdk.logNewUser("fp-200");
        ObterexSdk.logPayment("order-7", "gem_pack", "USD", new JSONObject().put("real_amount", "0.99")
                .put("real_currency", "USD").put("virtual_currency", "gem").put("payment_type", "iap"));
        ObterexBi.getInstance().traceEvent("paused_event", new JSONObject());

        // Pausing writes the queued custom and finance lines to local storage under their tag
        // names, and resuming reads them back and removes the Custom entry.
        ObterexSdk.onPause(activity);
        assertTrue(LocalStorageUtils.retrieve("Custom", "").contains("paused_event"));
        assertTrue(LocalStorageUtils.retrieve("Finance", "").contains("order-7"));
        ObterexSdk.onResume(activity);
        assertNull(LocalStorageUtils.retrieve("Custom", null));
        // Stopping ends the session, after which session_end and the lines held at pause must all
        // reach the collector.
        ObterexSdk.onStop(activity);

        awaitEvent(TAG + ".custom", "paused_event", "fp-200");
        awaitEvent(TAG + ".core", "new_user", "fp-200");
        awaitEvent(TAG + ".core", "session_end", "fp-200");
        // The payment goes out on both core and finance. real_amount and virtual_currency come
        // back as amount_in_currency and currency_received_type.
        for (String stream : new String[]{".core", ".finance"}) {
            JSONObject payment = awaitEvent(TAG + stream, "payment", "fp-200").getJSONObject("detail");
            assertEquals("order-7", payment.getString("transaction_id"));
            assertEquals("gem_pack", payment.getString("product_id"));
            assertEquals("0.99", payment.getString("amount_in_currency"));
            assertEquals("gem", payment.getString("currency_received_type"));
        }
    }

    private static int actions(String name) {
        int n = 0;
        for (String line : com.obterex.stub.LogCollectorHandler.lines(TAG + ".action")) {
            // Matches the whole action_name field, so close_bag and open_bag never count toward
            // each other.
            n += line.contains("\"action_name\":\"" + name + "\"") ? 1 : 0;
        }
        return n;
    }
}
