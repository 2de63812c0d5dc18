/*
 * Drives LorlaBex login, bind and unbind through ObterexAccountWrapper the way Unity calls it,
 * then plays the page's part. Each wrapper call starts ObteRexWebView. page() builds that Activity
 * from the started intent, checks the URL it loaded and returns its JavaScript interface, whose
 * callbacks the test calls just as the page's script would. Outcomes arrive as Unity messages read
 * with awaitJson. start() runs the shared game start and points kg_account_server_url at the
 * server's /kg path, so the pages' URLs can be checked against it.
 */
package com.obterex.sdk.account;

import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.Activity.ObteRexWebView;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LorlaBex login, bind and unbind through the account pages (ObteRexWebView), as Unity asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LorlaBexLoginTest {
    /**
     * This is the account type the wrapper's login, bind and unbind take.
     */
    private static final int LORLABEX = 7;
    /**
     * page() sets this field. The test then uses it to reach the page's Activity and its last
     * loaded URL.
     */
    private WebView webView;

    @Before
    public void start() {
        AccountTestSupport.startGame();
        ObterexSdk.obterexSDKInit("{\"kg_account_server_url\":\"" + StubServer.get().url("/kg") + "\"}", null);
    }

    /** The page the SDK opened (ObteRexWebView started), its URL checked; returns its JavaScript interface. */
    private ObteRexWebView.Page page(String path) {
        // getNextStartedActivity takes the intent off the queue, so each page() call needs its own
        // wrapper call before it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ObteRexWebView.class.getName(), intent.getComponent().getClassName());
        ObteRexWebView activity = Robolectric.buildActivity(ObteRexWebView.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL must begin with the server's /kg path plus the page path, and must carry
        // gid=10001, the id of the installed game.
        assertTrue(url, url.startsWith(StubServer.get().url("/kg" + path)) && url.contains("gid=10001"));
        // The page object is registered on the WebView under the name "ObteRexWebView".
        return (ObteRexWebView.Page) shadowOf(webView).getJavascriptInterface("ObteRexWebView");
    }

    @Test
    public void loginCancelBindAndUnbindThroughThePages() throws Exception {
        ObterexAccountWrapper.login(LORLABEX);
        page("/login_client?");
        ((ObteRexWebView) webView.getContext()).onBackPressed();
        // Leaving the page with Back, without any callback, ends the login with the
        // UserCanceledAction error code.
        assertEquals(ObterexError.UserCanceledAction.getIntValue(), awaitJson("OnAccountLoginError").getInt("error_code"));

        // Math.random() * 99999 cast to int gives 0 to 99998, so the uid lies between 800000 and
        // 899998. Each run therefore logs in a new LorlaBex user.
        String uid = String.valueOf(800000 + (int) (Math.random() * 99999));
        ObterexAccountWrapper.login(LORLABEX);
        page("/login_client?").loginCallback(0, "", uid, "kg-token", "carol", "5");
        JSONObject session = awaitJson("OnAccountLoginSuccess");
        // The session's sns_id is the LorlaBex uid prefixed with "kg:".
        assertEquals("kg:" + uid, session.getString("sns_id"));

        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        // A bind needs a logged-in game account, so an express account is created first and its
        // fpid is kept.
        ObterexAccountWrapper.createNewExpressAccount();
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        String bindUid = String.valueOf(900000 + (int) (Math.random() * 99999));
        ObterexAccountWrapper.bind(LORLABEX);
        ObteRexWebView.Page auth = page("/login_client?");
        // A bind opens the same login_client page, but with type=auth, and the URL ends with the
        // game account's fpid.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("type=auth") && shadowOf(webView).getLastLoadedUrl().endsWith("&fpid=" + fpid));
        auth.authCallback(0, bindUid, "kg-token", "dave", "3");
        assertEquals(fpid, awaitJson("OnAccountBindAccountSuccess").getString("fpid"));

        ObterexAccountWrapper.unbind(LORLABEX, bindUid);
        // An unbind opens the client/verify page instead. Its verifyCallback finishes the unbind
        // for the bound uid.
        page("/client/verify?").verifyCallback(0, bindUid, "kg-token", "dave", "3", "guid");
        assertEquals(fpid, awaitJson("OnAccountUnbindAccountSuccess").getString("fpid"));
    }
}
