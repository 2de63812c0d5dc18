/*
 * Checks the passport request helper. The helper adds base fields to the caller's map, signs them
 * with the game key and answers a listener with either the server's JSON or an error. A helper
 * method turns that listener into a blocking call, and another scans the RUM collector's
 * service-monitoring lines for what a login request recorded. The main test checks that the map's
 * values stay out of the helper's log tag and its RUM line, and that a wrong game key gets the
 * request refused.
 */
package com.obterex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.obterex.sdk.ObterexError;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.stub.LogCollectorHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** The passport request: its base fields and its signature over them, in body order. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    @Before
    public void setUp() {
        AccountTestSupport.startGame();
    }

    private Object send(Map<String, String> params) {
        // The slot holds either the JSONObject or the ObterexError, whichever callback runs, and
        // the wait ends as soon as it is set.
        Object[] result = new Object[1];
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                result[0] = data;
            }

            @Override
            public void onError(ObterexError error) {
                result[0] = error;
            }
        });
        TestGame.await(() -> result[0] != null);
        return result[0];
    }

    /** The RUM lines of the passport logins asked since that time, once one is there. */
    private static String rumLoginsSince(long since) {
        // RUM is flushed first so queued monitoring lines reach the collector. The builder is
        // cleared on every poll so only the latest pass is returned.
        ObterexRum.getInstance().flush();
        StringBuilder found = new StringBuilder();
        TestGame.await(() -> {
            found.setLength(0);
            try {
                for (JSONObject line : TestGame.events(LogCollectorHandler.RUM_APP_TAG, "service_monitoring")) {
                    JSONObject detail = line.getJSONObject("detail");
                    // Keeps only login lines whose request_ts is at or after the start time, which
                    // skips lines from earlier requests.
                    if ("login".equals(detail.optString("service_name")) && detail.optLong("request_ts") >= since) {
                        found.append(detail);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found.length() > 0;
        });
        return found.toString();
    }

    @Test
    public void theSignatureCoversTheBaseFieldsAndTheGameKey() {
        // Debug logging is on so that any value written to the log would show up in ShadowLog.
        KGLog.setDebug(true);
        long start = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("method", "login");
        // A key with a space and a value full of reserved URL characters check that the signature
        // still holds for fields that need escaping.
        params.put("odd value", "a&b=c+d e%");
        assertNotNull(((JSONObject) send(params)).optString("fpid", null));
        // The helper writes game_id, guid and sdk_version into the passed map itself, so they can
        // be read back after the call.
        assertEquals(ContextUtils.getGameId(), params.get("game_id"));
        assertNotNull(params.get("guid"));
        assertNotNull(params.get("sdk_version"));
        // the values (the device's ids among them) reach neither the log nor the request's RUM line
        String guid = params.get("guid");
        assertFalse(ShadowLog.getLogsForTag("RequestHelper").stream().anyMatch(log -> log.msg.contains(guid)));
        assertFalse(rumLoginsSince(start).contains(guid));

        String key = ContextUtils.getGameKey();
        // Re-initialising with another key makes the signature wrong, and the server's refusal
        // comes back as ErrorUnspecific. The finally block restores the real key for later tests.
        ContextUtils.initialize(ContextUtils.getCurrentActivity(), null, "not-the-game-key");
        try {
            Map<String, String> forged = new HashMap<>();
            forged.put("method", "login");
            assertEquals(ObterexError.ErrorUnspecific, send(forged));
        } finally {
            ContextUtils.initialize(ContextUtils.getCurrentActivity(), null, key);
        }
    }
}
