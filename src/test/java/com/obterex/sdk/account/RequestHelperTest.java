package com.obterex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void theSignatureCoversTheBaseFieldsAndTheGameKey() {
        Map<String, String> params = new HashMap<>();
        params.put("method", "login");
        params.put("odd value", "a&b=c+d e%");
        assertNotNull(((JSONObject) send(params)).optString("fpid", null));
        assertEquals(ContextUtils.getGameId(), params.get("game_id"));
        assertNotNull(params.get("guid"));
        assertNotNull(params.get("sdk_version"));

        String key = ContextUtils.getGameKey();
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
