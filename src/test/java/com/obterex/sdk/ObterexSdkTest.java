/*
 * Runs the SDK's static entry points under Robolectric and checks what they leave behind. It
 * covers setters used before install, install from the config server or from a default config,
 * lifecycle calls made before install, login and logout, a module that waits for login, deep
 * links, and reflective API calls. setUp clears the static state of the SDK, the probe and the
 * session, so no test depends on another. Install and callback answers are recorded as plain
 * strings in results and replies, so each assertion compares simple lists.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorlabex.tools.KGTools;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.probe.ObterexProbe;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stub.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkTest {
    /**
     * The default config enables only the Probe module. Its "Probe" object reaches the probe's
     * initialize call and appears in the recorded calls as "initialize
     * {\"adapters\":[\"wechat\"]}".
     */
    private static final String PROBE_CONFIG = "{\"modules\":[\"Probe\"],\"Probe\":{\"adapters\":[\"wechat\"]}}";
    private Activity activity;
    /**
     * Holds one entry per install answer, either "success" or "error " followed by the error.
     */
    private final List<String> results = new ArrayList<>();
    private final ObterexSdk.OnInstallSdkListener listener = TestGame.installListener(results);

    /**
     * Holds the JSON text of each callback success or the name of each error, in the order they
     * arrive.
     */
    private final List<String> replies = new ArrayList<>();
    private final ObterexCallback callback = new ObterexCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            replies.add(result.toString());
        }

        @Override
        public void onError(ObterexError error) {
            replies.add(error.name());
        }
    };

    /** ObterexSdk keeps its state in statics, which outlive a Robolectric test: start each test afresh. */
    @Before
    public void setUp() throws Exception {
        // reset clears the SDK's statics and the module flags. The probe's calls list, its
        // loginRequired flag and the session are static as well, so they are cleared here too.
        TestGame.reset();
        ObterexProbe.INSTANCE.calls.clear();
        ObterexProbe.loginRequired = false;
        ContextUtils.endSession();
        // The Activity is built after the reset, so it is the one each install and lifecycle call
        // receives.
        activity = TestGame.activity();
    }

    /**
     * Install answers from another thread, so this waits on the main looper until the listener has
     * answered once. The wait fails after 15 s.
     */
    private void install(String gameId, String key) {
        ObterexSdk.install(activity, gameId, key, listener);
        TestGame.await(() -> !results.isEmpty());
    }

    @Test
    public void setUpBeforeInstall() throws Exception {
        // None of these setters needs an install. Each one's effect is read straight back from a
        // static field, a property or local storage.
        ObterexSdk.setDebugLog(true);
        ObterexSdk.obterexSDKInit("{\"bi_app_tag\":\"game.bi\",\"account_cache_timeout\":60}", "1700000000000");
        ObterexSdk.setSDKPassportServerEndpoint("localhost:1");
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.SimplifiedChinese);
        ObterexSdk.setGamePackageChannel("googleplay");
        ObterexSdk.obterexSdkDataUpdate("{\"appsflyer_id\":\"af-1\",\"gameUserInfoUpdate\":{\"level\":7}}");

        assertEquals("game.bi", ObterexSdk.biAppTag);
        assertEquals(1700000000000L, ObterexSdk.configServerTs);
        assertEquals("https://localhost:1/client_api.php", com.obterex.sdk.utils.RuntimeConstantsUtils.getPassportClientEndpoint());
        assertEquals("zh_CN", KGTools.getProperties("lang"));
        assertEquals("googleplay", ObterexSdk.gameSubChannel);
        assertEquals("af-1", ObterexSdk.appsflyerId);
        // The level 7 from gameUserInfoUpdate is kept in local storage as the string "7".
        assertEquals("7", LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null));
    }

    @Test
    public void installWithServedConfigSucceeds() throws Exception {
        // Game 10001 with this key gets a config from the server, so install succeeds without a
        // default config.
        ObterexSdk.setSDKConfigServerEndpoint(StubServer.get().host());
        install("10001", "example-game-key");
        assertEquals(Collections.singletonList("success"), results);
        assertTrue(ObterexSdk.isSdkInstalled());
        assertEquals("10001", ContextUtils.getGameId());
        assertEquals(activity, KGTools.getActivity());
    }

    @Test
    public void installForUnknownGameWithoutDefaultConfigFails() throws Exception {
        ObterexSdk.setSDKConfigServerEndpoint(StubServer.get().host());
        install("99999", "some-key");
        // Game 99999 gets no config from the server and there is no default config to fall back
        // on. The install answers "error SdkNotInstall" once, and the SDK stays uninstalled.
        assertEquals(Collections.singletonList("error SdkNotInstall"), results);
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void wrongGameKeyFallsBackToDefaultConfig() throws Exception {
        ObterexSdk.setSDKConfigServerEndpoint(StubServer.get().host());
        // With the wrong key the default config is used instead. The test checks this by seeing
        // that the probe module is enabled and initialized with its sub-object.
        ObterexSdk.setDefaultConfig(PROBE_CONFIG);
        install("10001", "wrong-key");
        assertEquals(Collections.singletonList("success"), results);
        assertTrue(ObterexSdk.isModuleEnabled("probe"));
        assertEquals("initialize {\"adapters\":[\"wechat\"]}", ObterexProbe.INSTANCE.calls.get(0));
    }

    @Test
    public void callsBeforeInstallRunAfterItInOrder() throws Exception {
        // No config endpoint is set here, so the install uses the default config.
        ObterexSdk.setDefaultConfig(PROBE_CONFIG);
        ObterexSdk.onStart(activity);
        ObterexSdk.onResume(activity);
        ObterexSdk.onPause(activity);
        // Lifecycle calls made before install do not reach the probe yet.
        assertTrue(ObterexProbe.INSTANCE.calls.isEmpty());
        install("10001", "example-game-key");
        // After install the probe is initialized first, then gets the three held calls in their
        // original order.
        assertEquals(List.of("initialize {\"adapters\":[\"wechat\"]}", "start", "resume", "pause"), ObterexProbe.INSTANCE.calls);
        ObterexSdk.onResume(activity);
        // Once installed, onResume goes straight through and lands as the fifth recorded call, at
        // index 4.
        assertEquals("resume", ObterexProbe.INSTANCE.calls.get(4));
    }

    @Test
    public void userLoginStartsSessionAndLogoutEndsIt() throws Exception {
        ObterexSdk.setDefaultConfig(PROBE_CONFIG);
        install("10001", "example-game-key");
        // A login sets the current user's uid, opens a session id and forwards "login fp-42" to
        // the probe.
        ObterexSdk.logUserLogin("fp-42");
        assertEquals("fp-42", ContextUtils.getCurrentUser().getUid());
        assertNotNull(ContextUtils.getSessionId());
        assertTrue(ObterexProbe.INSTANCE.calls.contains("login fp-42"));
        ObterexSdk.logUserLogout();
        assertNull(ContextUtils.getCurrentUser());
    }

    @Test
    public void pendingModuleIsInitialisedAtLogin() throws Exception {
        // loginRequired makes the probe a pending module. Install still succeeds, but the module
        // is not enabled until a user logs in.
        ObterexProbe.loginRequired = true;
        ObterexSdk.setDefaultConfig(PROBE_CONFIG);
        install("10001", "example-game-key");
        assertEquals(Collections.singletonList("success"), results);
        assertFalse(ObterexSdk.isModuleEnabled("probe"));
        ObterexSdk.logUserLogin("fp-1");
        assertTrue(ObterexSdk.isModuleEnabled("probe"));
        // The pending module is initialized at login, before the login call itself is forwarded.
        assertEquals(List.of("initialize {\"adapters\":[\"wechat\"]}", "login fp-1"), ObterexProbe.INSTANCE.calls);
        // Helper checks follow the module config's "adapters" list: "wechat" is listed and
        // "facebook" is not.
        assertTrue(ObterexSdk.isModuleHelperEnabled("probe", "wechat"));
        assertFalse(ObterexSdk.isModuleHelperEnabled("probe", "facebook"));
        Bundle params = new Bundle();
        params.putString("social_type", "wechat");
        // The Bundle form calls the module method with a callback. Here the probe's success reply
        // is the Bundle turned into JSON.
        ObterexSdk.callApi("Probe.login", params, callback);
        assertEquals(List.of("{\"social_type\":\"wechat\"}"), replies);
    }

    @Test
    public void deepLinkReachesListener() {
        List<String> links = new ArrayList<>();
        // Nothing is installed and no listener exists when this intent arrives, yet its link still
        // reaches the listener, ahead of the link that onResume reads from the Activity's intent.
        ObterexSdk.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?code=1")));
        ObterexSdk.registerDeepLinkURLListener(links::add);
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://resume")));
        ObterexSdk.onResume(activity);
        assertEquals(List.of("game://open?code=1", "game://resume"), links);
    }

    @Test
    public void moduleBus() throws Exception {
        ObterexSdk.setSDKConfigServerEndpoint(StubServer.get().host());
        install("10001", "example-game-key");
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
        // The Class[] form calls Bi.setInstallSource(String) by reflection. It returns null for
        // this void method, and also returns null for the missing method below instead of
        // throwing.
        assertNull(ObterexSdk.callApi("Bi.setInstallSource", new Class[]{String.class}, "store"));
        assertEquals("store", ObterexBi.getInstance().getInstallSource());
        assertNull(ObterexSdk.callApi("Bi.missing", new Class[]{String.class}, "x"));
        assertEquals("3.0.138", ObterexSdk.getSdkVersion());
        assertEquals("Obterex SDK for Android 3.0.138", ObterexSdk.getVersionInfo(activity));

        Bundle params = new Bundle();
        // The Bundle form reports ReflectionError once for a method that Bi lacks and once for a
        // module named Shop, which this config does not provide.
        ObterexSdk.callApi("Bi.login", params, callback);
        ObterexSdk.callApi("Shop.login", params, callback);
        assertEquals(List.of("ReflectionError", "ReflectionError"), replies);
    }

    @Test
    public void unknownModuleFailsInstall() throws Exception {
        // Naming a module the SDK cannot load makes the whole install fail.
        ObterexSdk.setDefaultConfig("{\"modules\":[\"nosuch\"],\"nosuch\":{}}");
        install("10001", "example-game-key");
        assertEquals(Collections.singletonList("error SdkNotInstall"), results);
    }
}
