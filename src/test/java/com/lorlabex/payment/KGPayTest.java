/*
 * Checks KGPay's callback codes for a config that fails init and for pay requests made after a
 * config that succeeds; every result goes into one list, so its size shows which calls reported
 * anything.
 */
package com.lorlabex.payment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obterex.sdk.TestGame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KGPayTest {

    @Test
    public void aBadConfigFailsInitAndATypeNoChannelServesIsNotSupported() throws Exception {
        Activity activity = TestGame.activity();
        List<JSONObject> results = new ArrayList<>();

        KGPay.getInstance().initWithConfig(activity, "{\"userInfo\":{\"gameId\":\"10001\"}}", results::add);
        assertEquals(KGPay.INIT_FAILED, results.get(0).getInt("code"));
        // Pay after a failed init reports nothing, so the list still holds only the init failure.
        KGPay.getInstance().pay(activity, "web_pay", "{\"productId\":\"gems_100\"}", "");
        assertEquals(1, results.size());

        KGPay.getInstance().initWithConfig(activity, "{\"userInfo\":{\"gameId\":\"10001\",\"paymentId\":\"s1\",\"gameUid\":\"u1\",\"fpid\":\"f1\",\"lang\":\"en\"},"
                + "\"payChannelInfo\":[{\"payChannel\":\"web_pay\"}]}", results::add);
        KGPay.getInstance().pay(activity, "web_pay", "{\"productId\":\"gems_100\"}", "");
        KGPay.getInstance().pay(activity, "card_pay", "{\"productId\":\"gems_100\"}", "");
        // The good init adds no entry, so the size goes from 1 to 3 through the two pay calls
        // alone; both report NOT_SUPPORT_PAY_TYPE, web_pay included even though payChannelInfo
        // lists it.
        assertEquals(3, results.size());
        assertEquals(KGPay.NOT_SUPPORT_PAY_TYPE, results.get(1).getInt("code"));
        assertEquals(KGPay.NOT_SUPPORT_PAY_TYPE, results.get(2).getInt("code"));
    }
}
