/*
 * Robolectric test that pre-initializes Adjust through the Unity wrapper twice, with an event
 * tracked in between. It then checks the config and events recorded in the Adjust class's static
 * fields, and that BI events carry Adjust's device id.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.bi.events.BiCustomEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObterexAdjustWrapperTest {

    @Test
    public void preInitStartsAdjustAndEventsReachIt() throws Exception {
        TestGame.install();
        // Emptied after install so that only this test's events are compared.
        Adjust.events.clear();
        ObterexAdjustWrapper.adjustPreInit("app-token-1", "first-launch", "tracker-9");
        ObterexAdjustWrapper.adjustTrackEvent("level-10");
        // the first-launch event goes once per install
        ObterexAdjustWrapper.adjustPreInit("app-token-1", "first-launch", "tracker-9");

        assertEquals("app-token-1", Adjust.config.appToken);
        assertEquals("tracker-9", Adjust.config.defaultTracker);
        // Two events only, so the second pre-init sent no second first-launch event.
        assertEquals(List.of("first-launch", "level-10"), Adjust.events);
        // BI events carry Adjust's device id
        assertEquals(Adjust.getAdid(), new JSONObject(new BiCustomEvent("adjust_check", null).toString())
                .getJSONObject("properties").getString("adid"));
    }
}
