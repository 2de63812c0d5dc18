/*
 * Tests the community web page that KGCommunity opens over the game: setUp inits it with the stub
 * server as base URL and opens a page, and each test then feeds URLs to the page's WebViewClient
 * as if the page had navigated. Events the SDK sends the game are collected in heard and read back
 * newest-first by type. URLs the SDK acts on, such as close, share and openFile, return true; a
 * URL with no path returns false and is left to the web view.
 */
package com.lorlabex.sdk_community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.lorlabex.tools.KGTools;
import com.luck.picture.lib.PictureSelector;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.stub.CommunityHandler;
import com.obterex.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KGCommunityTest {
    private final List<JSONObject> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestGame.activity();
        KGTools.init(activity);
        // Every event for the game lands in heard, so tests can check the last one of each type.
        KGCommunity.getInstance().initWithConfig(new JSONObject().put("baseUrl", StubServer.get().url("/")).toString(), heard::add);
        KGCommunity.getInstance().sendMessageToSdk("{\"method\":\"openUrl\",\"parameters\":{\"url\":\"https://localhost/community/home\"}}");
        // Idling lets the page be added to the activity before the tests look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private KGH5View page() {
        List<KGH5View> pages = TestGame.views(activity.findViewById(android.R.id.content), KGH5View.class);
        // null means no page is attached, which the close test relies on.
        return pages.isEmpty() ? null : pages.get(0);
    }

    private JSONObject last(String type) {
        // Searching from the end returns the most recent event of the type.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).optString("type").equals(type)) return heard.get(i);
        }
        throw new AssertionError("not heard: " + type);
    }

    private boolean link(String url) {
        WebView web = page().webView;
        // The return value says whether the SDK took the URL itself instead of letting the web
        // view load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void pageOpensInPortraitForItsUrlAndCloseRestoresTheGame() throws Exception {
        assertEquals("https://localhost/community/home", shadowOf(page().webView).getLastLoadedUrl());
        // Opening the page locks the game to sensor portrait and tells the game orientation 2.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(2, last("setOrientation").getJSONObject("data").getInt("screenOrientation"));
        // the game comes back (from the picture picker): the SDK leaves the page in portrait
        ObterexSdk.onResume(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // The close link removes the page, reports close_community_view, tells the game
        // orientation 1 and hands orientation back to the system.
        assertTrue(link("https://localhost/close"));
        assertNull(page());
        assertEquals("close_community_view", last("action").getJSONObject("data").getString("sdkEvent"));
        assertEquals(1, last("setOrientation").getJSONObject("data").getInt("screenOrientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void shareTellsTheGameTheLink() throws Exception {
        // The url parameter is URL-decoded into linkAddress, and loginfo arrives as logInfo.
        assertTrue(link("https://localhost/share?url=https%3A%2F%2Fexample.org%2Fpost%2F9&loginfo=post9"));
        JSONObject data = last("action").getJSONObject("data");
        assertEquals("share_url", data.getString("sdkEvent"));
        assertEquals("https://example.org/post/9", data.getString("linkAddress"));
        assertEquals("post9", data.getString("logInfo"));
    }

    @Test
    public void aLinkWithNoPathIsLeftToThePage() {
        // A URL with no path is not handled, and the page keeps its loaded URL.
        assertFalse(link("mailto:someone@example.org"));
        assertEquals("https://localhost/community/home", shadowOf(page().webView).getLastLoadedUrl());
    }

    @Test
    public void twoPicturesPickedAreUploadedAndThePageIsToldTheirUrls() throws Exception {
        File a = File.createTempFile("pic-a", ".png");
        File b = File.createTempFile("pic-b", ".png");
        Files.write(a.toPath(), "first picture".getBytes());
        Files.write(b.toPath(), "second picture".getBytes());
        // The picture picker stub is given both paths, comma-separated, first picture first.
        PictureSelector.givePictures(a + "," + b);

        // The openFile link asks for 2 pictures and tags the request with actionId 42, which comes
        // back in the page's answer.
        assertTrue(link("https://localhost/openFile?count=2&actionId=42&apiKey=10001&apiSecret=example-game-key"));
        WebView web = page().webView;
        // The upload finishes in the background; the answer arrives as script that calls
        // backImgUrl.
        TestGame.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("backImgUrl"));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Wrapping the argument in [ ] lets JSONArray parse it as a value, and getString turns it
        // into the text that is then parsed as the answer object.
        String arg = js.substring(js.indexOf("backImgUrl(") + "backImgUrl(".length(), js.lastIndexOf(')'));
        JSONObject told = new JSONObject(new JSONArray("[" + arg + "]").getString(0));
        assertEquals(1, told.getInt("result"));
        assertEquals("42", told.getString("actionId"));
        JSONArray urls = told.getJSONArray("data");
        assertEquals(2, urls.length());
        String first = urls.getString(0);
        // The first URL's last path segment keys the stub's stored uploads, whose bytes must equal
        // the first file, so order and content survive the upload.
        assertArrayEquals("first picture".getBytes(), CommunityHandler.IMAGES.get(first.substring(first.lastIndexOf('/') + 1)));
    }
}
