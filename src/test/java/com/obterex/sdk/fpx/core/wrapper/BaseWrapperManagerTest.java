/*
 * Tests the wrapper manager that routes a module and method call from the game to an SDK part and
 * answers through one callback. setUp attaches the manager to the test activity, runs its create
 * step and init, and installs a listener that records every module, method and JSON result in
 * order. The cms tests open a notice view over the content view and drive its web view client and
 * JavaScript bridge by hand, then read the latest recorded answer. Another test checks the code
 * given for an unknown module, and the last points the log agent at the test server's log handler.
 */
package com.obterex.sdk.fpx.core.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.milavia.sdk.base.widget.fun_view.FunWebView;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.fpx.core.log_agent.FPXLogAgent;
import com.obterex.sdk.h5.FunH5SDK;
import com.obterex.sdk.notice.view.FPH5View;
import com.obterex.stub.LogAgentHandler;
import com.obterex.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseWrapperManagerTest {
    private final List<String[]> heard = new ArrayList<>();
    private Activity activity;
    private final BaseWrapperManager manager = BaseWrapperManager.getInstance();

    @Before
    public void setUp() {
        activity = TestGame.activity();
        manager.attachBaseContext(RuntimeEnvironment.getApplication(), activity);
        manager.appOnCreate(activity);
        // The listener only records, and last() later searches the list newest first, so a
        // repeated call yields its latest answer.
        manager.init(new HashMap<>(), (module, method, result) -> heard.add(new String[]{module, method, result}));
    }

    private JSONObject last(String module, String method) throws Exception {
        // Scans from the end so the newest answer for that module and method wins, and no match
        // fails the test.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i)[0].equals(module) && heard.get(i)[1].equals(method)) {
                return new JSONObject(heard.get(i)[2]);
            }
        }
        throw new AssertionError("not heard: " + module + "." + method);
    }

    private FPH5View notice() {
        List<FPH5View> notices = TestGame.views(activity.findViewById(android.R.id.content), FPH5View.class);
        // The notice is found by type under the content view, and null means it is closed.
        return notices.isEmpty() ? null : notices.get(0);
    }

    private Map<String, Object> args(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return args;
    }

    @Test
    public void noticeOpensThroughTheCmsModuleReloadsAndClosesFromThePage() throws Exception {
        manager.call("cms", "cmsInit", args("lang", "en"));
        // Code 1 is the success answer, and the language is echoed back under data.
        assertEquals(1, last("cms", "cmsInit").getInt("code"));
        assertEquals("en", last("cms", "cmsInit").getJSONObject("data").getString("lang"));

        String url = "https://localhost/notice/1.html";
        manager.call("cms", "cmsOpenUrl", args("url", url));
        // Idling the main looper runs the posted UI work that adds the notice view.
        shadowOf(Looper.getMainLooper()).idle();
        FPH5View view = notice();
        WebView page = TestGame.views(view, FunWebView.class).get(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // onPageFinished is called by hand because the page stays hidden until loading finishes.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals(View.VISIBLE, page.getVisibility());

        // reload from the page: the page is hidden and loaded again
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://localhost/fp_reloadH5View"));
        assertEquals(View.GONE, page.getVisibility());
        // Finishing the reload makes the page usable again before the bridge call.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        // the page's script calls the game
        ((FunH5SDK.JsBridge) shadowOf(page).getJavascriptInterface(FunH5SDK.JS_OBJECT)).call("claim", "{\"gift\":\"7\"}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = last("cms", "cmsOpenUrl");
        assertEquals(1, result.getInt("code"));
        assertEquals("7", result.getJSONObject("data").getJSONObject("data").getString("gift"));

        // The close URL is handled by the client: the notice is removed and cmsOpenUrl answers
        // with a final code 0.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://localhost/fp_closeH5View"));
        assertNull(notice());
        assertEquals(0, last("cms", "cmsOpenUrl").getInt("code"));
    }

    @Test
    public void noticeFallsBackToItsOwnPageAfterTwentySecondsAndCmsCloseClosesIt() {
        manager.call("cms", "cmsOpenUrl", args("url", "https://localhost/slow.html?countDownTime=5"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second web view in the notice holds its built-in page.
        WebView fallback = TestGame.views(notice(), FunWebView.class).get(1);
        // Idling 21 seconds passes the 20-second wait for the remote page. The built-in asset page
        // then loads, keeping the requested URL's query string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("file:///android_asset/fp_cms/index.html?countDownTime=5", shadowOf(fallback).getLastLoadedUrl());
        assertEquals(View.VISIBLE, fallback.getVisibility());

        // cmsClose from the game removes the notice just as the page's close URL does.
        manager.call("cms", "cmsClose", new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notice());
    }

    @Test
    public void unknownModuleAnswersMinus1001() throws Exception {
        // An unknown module returns null, and its recorded answer carries code -1001.
        assertNull(manager.call("nope", "anything", new HashMap<>()));
        assertEquals(-1001, last("nope", "anything").getInt("code"));
    }

    @Test
    public void logAgentReportsToItsLogServer() throws Exception {
        // Initialising the log agent sends a launch event to the given log server, carrying the
        // app id and channel passed here.
        FPXLogAgent.getInstance().init("10001", "example-game-key", StubServer.get().url(LogAgentHandler.PATH), "googleplay");
        TestGame.await(() -> LogAgentHandler.EVENTS.stream().anyMatch(e -> e.contains("\"event\":\"launch\"")));
        String launch = LogAgentHandler.EVENTS.stream().filter(e -> e.contains("\"event\":\"launch\"")).findFirst().orElse(null);
        assertEquals("10001", new JSONObject(launch).getString("app_id"));
        assertEquals("googleplay", new JSONObject(launch).getString("pkg_channel"));

        // A custom event goes out under its own name, with the given tag.
        FPXLogAgent.getInstance().traceCustomEvent("shop", "open_shop", new HashMap<>());
        TestGame.await(() -> LogAgentHandler.EVENTS.stream().anyMatch(e -> e.contains("\"event\":\"open_shop\"")));
        String open = LogAgentHandler.EVENTS.stream().filter(e -> e.contains("\"event\":\"open_shop\"")).findFirst().orElse(null);
        assertEquals("shop", new JSONObject(open).getString("tag"));
    }
}
