/*
 * Drives UnityBridge the way a Unity game would: each test starts from a fresh init against the
 * stub server, sends JSON method messages through sendMessageToSdk, and reads the replies that
 * UnityPlayer records for the "Guard" object's nativeKGGuardCallback. Replies from background work
 * are waited for with awaitMessage, while work posted to the main looper is run by idling it in
 * display and tap. Most tests first await the sm_device_id reply from init and then clear the
 * recorded messages, so a late init reply cannot be taken for one from the step under test.
 */
package com.lorlabex.guard.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.ishumei.smantifraud.SmAntiFraud;
import com.lorlabex.tools.KGTools;
import com.obterex.device.fingerprint.FPDeviceFinger;
import com.obterex.sdk.TestGame;
import com.obterex.stub.StubServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    @Before
    public void init() throws Exception {
        UnityPlayer.currentActivity = TestGame.activity();
        // The game's ObterexSdk.install hands the SDK its activity this way.
        KGTools.init(UnityPlayer.currentActivity);
        // The recorded messages live on the UnityPlayer class and outlive a test, so they are
        // cleared here; otherwise a reply from an earlier test would satisfy awaitMessage.
        UnityPlayer.messages.clear();
        // awaitMessage only accepts messages addressed to "Guard", so the name is set before
        // initWithConfig starts sending its reports.
        UnityBridge.setGameObjectName("Guard");
        UnityBridge.initWithConfig("{\"endpoint\":\"" + StubServer.get().host() + "\",\"app_id\":\"10001\"}");
    }

    @Test
    public void initReportsTheDeviceIdAndTheServersToken() throws Exception {
        JSONObject id = awaitMessage("fp_deviceId");
        JSONObject token = awaitMessage("sm_device_id");
        assertEquals(FPDeviceFinger.getFpDeviceId(), id.getString("data"));
        // Both values come back as fixed-length strings: 64 characters for the device id and 32
        // for the server's token.
        assertEquals(64, id.getString("data").length());
        assertEquals(32, token.getString("data").length());

        // The same device gets the same id and token again.
        UnityPlayer.messages.clear();
        UnityBridge.initWithConfig("{\"endpoint\":\"" + StubServer.get().host() + "\",\"app_id\":\"10001\"}");
        // Comparing the whole JSON text checks every field of the second reply, not just data.
        assertEquals(id.toString(), awaitMessage("fp_deviceId").toString());
        assertEquals(token.toString(), awaitMessage("sm_device_id").toString());
    }

    @Test
    public void captchaPassesOnlyWhenThePlayerTapsTheRightTile() throws Exception {
        awaitMessage("sm_device_id");
        UnityPlayer.messages.clear();
        display("{\"captchaId\":\"cap-1\",\"lang\":\"ja\"}");
        // A wrong tile reports verification_error with code 1005 and no validate field, and the
        // captcha stays open for another try.
        tap("Red");
        JSONObject failed = awaitMessage("verification_error");
        assertEquals(1005, failed.getInt("code"));
        assertFalse(failed.has("validate"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The right tile reports code 0 with a 32-character validate value and dismisses the
        // dialog.
        tap("Green");
        JSONObject passed = awaitMessage("verification_success");
        assertEquals(0, passed.getInt("code"));
        assertEquals("verified", passed.getString("message"));
        assertEquals(32, passed.getString("validate").length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closingTheCaptchaOnlyClosesIt() throws Exception {
        awaitMessage("sm_device_id");
        UnityPlayer.messages.clear();
        display("{\"captchaId\":\"cap-1\",\"isHideCloseButton\":false}");
        // Closing by the button dismisses the dialog without sending any reply to Unity.
        tap("Close");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void captchaErrorsReachUnityWithTheMappedCode() throws Exception {
        awaitMessage("sm_device_id");
        UnityPlayer.messages.clear();
        // Parameters with no captchaId are reported to Unity as verification_error code 1004.
        display("{}");
        JSONObject error = awaitMessage("verification_error");
        assertEquals(1004, error.getInt("code"));
        assertEquals("captcha id is empty", error.getString("message"));
    }

    @Test
    public void antiFraudDeviceIdAndTracking() throws Exception {
        awaitMessage("sm_device_id");
        UnityPlayer.messages.clear();
        // An explicit getSmDeviceId request is answered with the same sm_device_id type as init's
        // report, with code 0 and data starting with "SM".
        UnityBridge.sendMessageToSdk("{\"method\":\"getSmDeviceId\"}");
        JSONObject id = awaitMessage("sm_device_id");
        assertEquals(0, id.getInt("code"));
        assertTrue(id.getString("data").startsWith("SM"));

        UnityPlayer.messages.clear();
        SmAntiFraud.events.clear();
        // smTrack hands eventId and viewId to SmAntiFraud as one recorded event, in that order,
        // and sends Unity nothing.
        UnityBridge.sendMessageToSdk("{\"method\":\"smTrack\",\"parameters\":{\"eventId\":\"login\",\"viewId\":\"main\"}}");
        assertEquals(1, SmAntiFraud.events.size());
        assertEquals("login", SmAntiFraud.events.get(0)[0]);
        assertEquals("main", SmAntiFraud.events.get(0)[1]);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void aMessageWithNoMethodChangesNothingAndGetsNoReply() throws Exception {
        awaitMessage("sm_device_id");
        UnityPlayer.messages.clear();
        SmAntiFraud.events.clear();
        // The latest dialog is kept so the check below can tell, by identity, that no new captcha
        // was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        // These parameters would start a captcha and a track event if a method were named; without
        // one neither happens and nothing is replied.
        UnityBridge.sendMessageToSdk("{\"parameters\":{\"captchaId\":\"cap-1\",\"eventId\":\"login\"}}");
        // Idling runs any work the bridge posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(SmAntiFraud.events.isEmpty());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cleanAllNativeWindowClosesTheCaptcha() throws Exception {
        display("{\"captchaId\":\"cap-1\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // cleanAllNativeWindow dismisses the captcha that display left showing.
        UnityBridge.cleanAllNativeWindow();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void display(String parameters) {
        // The parameters text is embedded as a raw JSON value, so callers pass an object literal
        // such as {} rather than a quoted string.
        UnityBridge.sendMessageToSdk("{\"method\":\"displayCaptcha\",\"parameters\":" + parameters + "}");
        // Idling runs the work the message queued on the main looper, so a dialog shown from there
        // exists before callers look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(String text) {
        // Clicks the first view in the latest dialog whose text matches, then idles so work posted
        // by the click runs.
        TestGame.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first message of this type sent to Unity's guard callback, waiting for background work. */
    private static JSONObject awaitMessage(String type) {
        // A one-element array lets the lambda below store its match, since a captured local must
        // be effectively final.
        JSONObject[] found = new JSONObject[1];
        TestGame.await(() -> {
            // Each recorded message is read as game object, method and JSON payload, in that
            // order.
            for (String[] message : UnityPlayer.messages) {
                try {
                    JSONObject json = new JSONObject(message[2]);
                    // A payload that is not JSON or has no type field fails the test through the
                    // AssertionError below rather than being skipped.
                    if ("Guard".equals(message[0]) && "nativeKGGuardCallback".equals(message[1]) && type.equals(json.getString("type"))) {
                        found[0] = json;
                        return true;
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            return false;
        });
        // When several messages match, the earliest recorded one is returned.
        return found[0];
    }
}
