/*
 * Connects a Unity game to native guard SDKs: device fingerprinting, captcha display, and
 * device-id and event tracking. Unity sets GAME_OBJECT_NAME and then calls initWithConfig. That
 * installs a BridgeHolder on the shared GuardManager, which forwards each JSON result to the game
 * object's nativeKGGuardCallback method. sendMessageToSdk dispatches JSON commands by their
 * "method" field, and any results come back through the same holder. cleanAllNativeWindow destroys
 * the captcha instance.
 */
package com.lorlabex.guard.unity;

import app.guard.BridgeHolder;
import app.guard.CaptchaValidateTask;
import app.guard.FingerprintCallback;
import app.guard.GuardManager;
import app.guard.SmDeviceIdCallback;

import com.milavia.sdk.base.FunSdk;
import com.obterex.device.fingerprint.FPDeviceFinger;
import com.ishumei.smantifraud.SmAntiFraud;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class UnityBridge {

    /**
     * Receives each guard result as JSON.
     */
    public interface SdkMessageCallback {
        void onMessage(JSONObject message);
    }

    /**
     * Read each time a result is sent rather than captured at init, so a later setGameObjectName
     * redirects all results that follow.
     */
    public static   String GAME_OBJECT_NAME;

    public static void setGameObjectName(String gameObjectName) {
        GAME_OBJECT_NAME = gameObjectName;
    }

    //sdk init
    public static void initWithConfig(String config) {
        KGLog.i("[sdk-log-guard]", "[initWithConfig|from-unity]==> ", config);
        GuardManager guardManager = GuardManager.getInstance();
        BridgeHolder bridgeHolder = new BridgeHolder() {
            @Override
            public void onMessage(JSONObject message) {
                String msg = message.toString();
                KGLog.i("[sdk-log-guard]", "[to-unity]==> ", msg);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeKGGuardCallback", msg);
            }
        };
        KGLog.i("[sdk-log-guard]", "[KGGuard|initWithConfig]==> config: ", config);
        // The holder is installed before the fingerprint SDK is started with the config.
        guardManager.holder = bridgeHolder;
        FunSdk.setActivity(KGTools.getActivity());
        FPDeviceFinger.initDeviceFinger(config, new FingerprintCallback(guardManager));
    }

    //sdk invoke
    public static void sendMessageToSdk(String message) {
        KGLog.i("[sdk-log-guard]", "[sendMessageToSdk|from-unity]==> ", message);
        GuardManager guardManager = GuardManager.getInstance();
        // Expects input such as {"method":"displayCaptcha","parameters":{...}}. A missing "method"
        // or "parameters" throws and is logged by the outer catch, and an unrecognised method does
        // nothing.
        JSONObject msgJson = JsonUtil.buildJSONObject(message);
        try {
            String method = msgJson.getString("method");
            if ("displayCaptcha".equals(method)) {
                JSONObject params = msgJson.getJSONObject("parameters");
                String captchaId = params.optString("captchaId", "");
                // Defaults: empty captchaId, close button hidden, language "en".
                boolean isHideCloseButton = params.optBoolean("isHideCloseButton", true);
                CaptchaConfiguration.LangType langType = guardManager.parseLangType(params.optString("lang", "en"));
                // The captcha task is posted to the UI thread, so it runs asynchronously.
                ThreadUtil.runOnUI(new CaptchaValidateTask(guardManager, captchaId, isHideCloseButton, langType));
            } else if ("getSmDeviceId".equals(method)) {
                try {
                    SmAntiFraud.getDeviceId(new SmDeviceIdCallback(guardManager));
                } catch (Throwable t) {
                    KGLog.w("[sdk-log-guard]", "[KGGuard|sendMessageToSdk|getSmDeviceId]==> getSmDeviceId failed", t);
                    JSONObject result = new JSONObject();
                    JsonUtil.put(result, "code", 1006);
                    JsonUtil.put(result, "message", t.getMessage());
                    JsonUtil.put(result, "type", "sm_device_id");
                    guardManager.holder.onMessage(result);
                }
            } else if ("smTrack".equals(method)) {
                try {
                    JSONObject params = msgJson.getJSONObject("parameters");
                    // optString with no default gives "" for absent keys. A tracking failure is
                    // only logged, and nothing is sent back to Unity.
                    SmAntiFraud.track(params.optString("eventId"), params.optString("viewId"), null);
                } catch (Throwable t) {
                    KGLog.w("[sdk-log-guard]", "[KGGuard|sendMessageToSdk|smTrack]==> smTrack failed", t);
                }
            }
        } catch (Exception e) {
            KGLog.e("[sdk-log-guard]", "[KGGuard|sendMessageToSdk]==> parse message failed", e);
        }
    }

    public static void cleanAllNativeWindow() {
        Captcha.getInstance().destroy();
    }

}
