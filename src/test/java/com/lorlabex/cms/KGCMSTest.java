/*
 * Robolectric tests that start KGCMS against StubServer and drive its windows as the page and the
 * user would. setUp initialises it with a fresh uid and waits for the init message; every message
 * KGCMS reports back is collected in heard, and last picks the newest one of a type. Since
 * Robolectric's WebView loads nothing, each test calls the WebView client's callbacks by hand
 * through shadows, then idles the main looper so posted work runs before asserting.
 */
package com.lorlabex.cms;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGPayChannelView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.cms.views.KGShareView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGWebView;
import com.obterex.example.ExampleHost;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.stub.CmsHandler;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KGCMSTest {
    /**
     * Every callback message from KGCMS, oldest first.
     */
    private final List<JSONObject> heard = new ArrayList<>();
    private Activity activity;
    private String uid;

    @Before
    public void setUp() throws Exception {
        activity = TestGame.activity();
        KGTools.init(activity);
        // A fresh uid each test, so records StubServer kept for earlier uids, such as
        // CmsHandler.SHARED, cannot satisfy this test's checks.
        uid = "u" + System.nanoTime();
        // serverId 7 and lang en reappear later as king=7, kingdom=7 and lang=en in the URLs the
        // tests check.
        KGCMS.getInstance().initWithConfig(new JSONObject().put("baseUrl", StubServer.get().url("/")).put("gameId", "10001")
                .put("uid", uid).put("fpid", "fp1").put("lang", "en").put("serverId", "7").toString(), heard::add);
        // The tests rely on the config from the init reply, so nothing runs until the init message
        // arrives.
        await(() -> last("init") != null);
    }

    @After
    public void tearDown() {
        // Removes every window so that getNativeWindow in the next test cannot find one left over
        // from this one.
        KGWindowManager.cleanAllNativeWindow();
    }

    /**
     * Scans from the newest message back and returns its data object, not the whole message; null
     * when no message of that type was heard.
     */
    private JSONObject last(String type) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            JSONObject data = heard.get(i).optJSONObject("data");
            if (data != null && type.equals(data.optString("type"))) return data;
        }
        return null;
    }

    private void send(String method, JSONObject parameters) throws Exception {
        KGCMS.getInstance().sendMessageToSdk(new JSONObject().put("method", method).put("parameters", parameters));
        // long enough for a frame: the new window gets laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static KGWebView web(View view) {
        // The first KGWebView in the tree; a view without one throws IndexOutOfBoundsException.
        return views(view, KGWebView.class).get(0);
    }

    /** Plays a link of the page shown in the window, as the page would. */
    private boolean link(View window, String url) {
        WebView wv = web(window);
        // True means the SDK took the URL over instead of letting the page load it.
        boolean caught = shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        shadowOf(Looper.getMainLooper()).idle();
        return caught;
    }

    private KGBrowserView openActivity() throws Exception {
        send("openBrowserView", new JSONObject().put("window_id", "cms_activity"));
        KGBrowserView view = KGWindowManager.getNativeWindow(KGBrowserView.class);
        // Robolectric's WebView keeps no size (its frame goes to a provider that is absent): give it
        // its frame's size, as a device would
        View frame = (View) web(view).getParent();
        // setField bypasses layout, writing the right and bottom edges directly so the WebView
        // measures as large as its frame.
        ReflectionHelpers.setField(web(view), "mRight", frame.getWidth());
        ReflectionHelpers.setField(web(view), "mBottom", frame.getHeight());
        return view;
    }

    @Test
    public void initFillsTheConfigAndTellsTheGame() throws Exception {
        JSONObject init = last("init");
        // The init message is the last one heard and carries code 0.
        assertEquals(0, heard.get(heard.size() - 1).getInt("code"));
        assertEquals("[\"cms_activity\",\"gold_activity\"]", init.getJSONArray("activities").toString());
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        assertEquals(List.of("alipay", "wechat"), config.supportPayChannel);
        assertEquals(30, config.maskCancelSeconds);
        assertEquals("/api/cms/page/gold", config.getTabInfos().get(1).getPath());
        assertTrue(config.getInitCmsUrl().contains("uid=" + uid));
        assertNotNull(KGCMS.getInstance().getPreloadViews().mActivityView);
    }

    @Test
    public void payForGiftTellsTheGameTheChosenChannel() throws Exception {
        KGBrowserView view = openActivity();
        // The link's iap_id and product_id come back in the pay message as iapId and pay_id.
        assertTrue(link(view, "https://localhost/payForGift?window_id=cms_activity&cms_product_id=5&iap_id=gift_5&product_id=p5&groupname=g&position=2&bi=%7B%7D"));
        KGPayChannelView chooser = KGWindowManager.getNativeWindow(KGPayChannelView.class);
        // Opening the chooser alone reports nothing; the pay message waits for a channel to be
        // clicked.
        assertNull(last("pay"));
        views(chooser, "wechat").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject pay = last("pay");
        assertEquals("wechat", pay.getString("payChannel"));
        assertEquals("gift_5", pay.getString("iapId"));
        assertEquals("p5", pay.getString("pay_id"));
        // A mask window covers the game after the pay is reported.
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));
    }

    @Test
    public void shareUploadsThePictureOpensThePanelAndReportsTheShare() throws Exception {
        ExampleHost.shareApp();
        // The picture count taken before the share, so exactly one upload can be checked.
        int before = CmsHandler.PICTURES.size();
        TestGame.reset();
        TestGame.install(activity);

        KGBrowserView view = openActivity();
        assertTrue(link(view, "https://localhost/shareActivity?type=invite&user_id=" + uid + "&giftId=9"
                + "&uploadPath=%2Fapi%2Fcms%2Fshare%2Fupload&callbackPath=%2Fshare%2Fafter"));
        await(() -> KGWindowManager.getNativeWindow(KGShareView.class) != null);
        // The share link uploaded one picture before the share panel appeared.
        assertEquals(before + 1, CmsHandler.PICTURES.size());

        views(KGWindowManager.getNativeWindow(KGShareView.class), "Chat").get(0).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The chosen target gets an ACTION_SEND intent whose text links to the share page, and the
        // server is then told of the share for this game and uid.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("/api/cms/page/share/"));
        await(() -> CmsHandler.SHARED.contains("10001/" + uid));
        // the activities asked for again when the window closes: the share's red dot is gone
        view.closeCurrentWindow();
        assertNull(KGWindowManager.getNativeWindow(KGBrowserView.class));
        await(() -> last("initCmsActivity") != null);
        assertFalse(last("initCmsActivity").optBoolean("hasShareRedDot", true));
        // the window's opening and closing are heard by the log collector
        ObterexBi.getInstance().flush();
        TestGame.awaitEvent(LogCollectorHandler.BI_APP_TAG + ".custom", "cms_open_game_activity");
        TestGame.awaitEvent(LogCollectorHandler.BI_APP_TAG + ".custom", "cms_close_game_activity");
    }

    @Test
    public void redirectTakesTheUserOnlyToTheCmsServer() throws Exception {
        KGBrowserView view = openActivity();
        assertTrue(link(view, "https://localhost/redirect?url=" + Uri.encode(StubServer.get().url("/page/album"))));
        String own = shadowOf(activity).getNextStartedActivity().getDataString();
        // A page on the CMS server opens with a token and the server id as kingdom=7 added.
        assertTrue(own, own.startsWith(StubServer.get().url("/page/album?token=")) && own.contains("&kingdom=7&"));
        assertTrue(link(view, "https://localhost/redirect?url=" + Uri.encode("https://example.org/album")));
        String other = shadowOf(activity).getNextStartedActivity().getDataString();
        // An outside page gets the language but not the server id.
        assertTrue(other, other.startsWith("https://example.org/album?lang=en&") && !other.contains("kingdom="));
        // a bridge message without an action is taken too
        assertTrue(link(view, "http://bridge.example/message?event=gog4th"));
    }

    @Test
    public void aDeadRendererTakesItsPageAway() throws Exception {
        KGBrowserView view = openActivity();
        KGCMS.getInstance().showPopWebView(activity);
        KGPopWebView popup = KGWindowManager.getNativeWindow(KGPopWebView.class);
        for (View window : new View[]{view, popup}) {
            WebView wv = web(window);
            // The client reports the dead renderer as handled, drops the WebView from its window
            // and destroys it, for the browser window and the popup alike.
            assertTrue(shadowOf(wv).getWebViewClient().onRenderProcessGone(wv, null));
            assertTrue(views(window, KGWebView.class).isEmpty());
            assertTrue(shadowOf(wv).wasDestroyCalled());
        }
    }

    @Test
    public void savePictureSavesToTheGallery() throws Exception {
        KGBrowserView view = openActivity();
        assertTrue(link(view, "https://localhost/savePicture?type=poster"));
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        // The toast text is compared with the app's own string resource, not a literal.
        assertEquals(activity.getString(R.string.kg_cms__toast_biography_image_save_succeed), toast.getText().toString());
    }

    @Test
    public void popupGoesToTheGiftListWithPricesAndGold() throws Exception {
        send("setGoldCount", new JSONObject().put("goldCount", "1200"));
        send("setAppStoreIapList", new JSONObject().put("iapList", "{\"gift_5\":\"$4.99\"}"));
        KGCMS.getInstance().showPopWebView(activity);
        KGPopWebView popup = KGWindowManager.getNativeWindow(KGPopWebView.class);
        assertTrue(shadowOf(web(popup)).getLastLoadedUrl().startsWith(StubServer.get().url("/api/cms/page/popup/welcome?")));

        assertTrue(link(popup, "https://localhost/toGiftList?popup_button=buy"));
        KGGiftView gifts = (KGGiftView) KGWindowManager.getNativeWindow("cms_gift");
        // The gold count sent before is shown as a view in the gift window.
        assertFalse(views(gifts, "1200").isEmpty());
        WebView page = web(gifts);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(StubServer.get().url("/api/cms/page/gifts?")));
        // onPageFinished is called by hand, and only after it does the page get the price list as
        // JavaScript.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("$4.99"));

        popup.getChildAt(popup.getChildCount() - 1).performClick(); // its close button
        // Closing the first popup brings up the next one, the sale page, after a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        KGPopWebView next = KGWindowManager.getNativeWindow(KGPopWebView.class);
        assertTrue(shadowOf(web(next)).getLastLoadedUrl().startsWith(StubServer.get().url("/api/cms/page/popup/sale?")));
    }

    @Test
    public void failedLoadShowsTheOfflinePageWhoseLinkReloads() throws Exception {
        KGBrowserView view = openActivity();
        assertEquals("cms_activity", view.getWindowIdentifier());
        WebView wv = web(view);
        String page = shadowOf(wv).getLastLoadedUrl();
        // The page URL carries the game id, server id, language and uid from setUp.
        assertTrue(page, page.startsWith(StubServer.get().url("/api/cms/page/activity?gameid=10001&king=7&lang=en&uid=" + uid)));
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        shadowOf(Looper.getMainLooper()).idle();
        // Error -2 replaces the page with the bundled offline page, sized to the client width.
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("file:///android_asset/cms-offline/offline.html?clientWidth="));
        assertTrue(link(view, "http://cms.example/refresh"));
        // The offline page's refresh link reloads exactly the page that had failed.
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());
    }
}
