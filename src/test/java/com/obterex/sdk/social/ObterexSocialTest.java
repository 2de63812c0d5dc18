/*
 * Robolectric tests of social login, switch, bind, unbind and logout as Unity asks for them
 * through ObterexAccountWrapper, with the results read back as messages sent to Unity. WeChat
 * answers come from WechatHandler and from starting WXEntryActivity with the intent the WeChat API
 * sends. Facebook answers come from pressing a dialog button through facebookAnswers. The tests
 * check that each social identity keeps its own fpid, that binds keep the guest's fpid, and that
 * failures arrive as error codes.
 */
package com.obterex.sdk.social;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static com.obterex.sdk.account.AccountTestSupport.facebookAnswers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.AccessToken;
import com.lorlabex.ui.account.user.SocialType;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.AccountTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.social.wechat.ObterexWechatHelper;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.wxapi.WXEntryActivity;
import com.obterex.stub.WechatHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/** Social logins, binds and logouts as Unity asks for them, through the "social" module and its helpers. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSocialTest {
    /**
     * Login type codes passed to the wrapper's login, bind, unbind and switchAccount calls.
     */
    private static final int EXPRESS = 0, FACEBOOK = 2, WECHAT = 4;

    @Before
    public void setUp() {
        // Must run first, because the WeChat API below is created on UnityPlayer.currentActivity.
        AccountTestSupport.startGame();
        // the WeChat app is reached through the current app (each test has its own)
        ObterexWechatHelper.getInstance().api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, "wx_example_app");
        ObterexWechatHelper.getInstance().api.registerApp("wx_example_app");
    }

    /** The WeChat app answers through the WXEntryActivity that it starts, as WeChat does. */
    private static void wechatAnswers() {
        // A one-slot array lets the polling lambda hand the started intent out.
        Intent[] started = new Intent[1];
        // The lambda form of await, imported from TestGame, polls until the application records a
        // started activity. The String form, from AccountTestSupport, is used for named Unity
        // messages.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WXEntryActivity.class.getName(), started[0].getComponent().getClassName());
        // Running the entry activity with that intent is what delivers WeChat's answer back to the
        // SDK.
        Robolectric.buildActivity(WXEntryActivity.class, started[0]).setup();
    }

    @Test
    public void wechatSwitchCreatesTheAccountAndLoginFindsItAgain() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        String guest = awaitJson("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.switchAccount(WECHAT);
        wechatAnswers();
        JSONObject first = awaitJson("OnAccountLoginSuccess");
        assertEquals("WeChat", first.getString("account_type"));
        assertEquals("wechat-player", first.getString("sns_name"));
        // A WeChat switch from a guest makes a new account rather than reusing the guest's.
        assertNotEquals(guest, first.getString("fpid"));
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.login(WECHAT);
        wechatAnswers();
        // A later login with the same WeChat identity returns the account that the switch created.
        assertEquals(first.getString("fpid"), awaitJson("OnAccountLoginSuccess").getString("fpid"));
    }

    @Test
    public void wechatBindsToAGuestAndUnbinds() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        String guest = awaitJson("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.bind(WECHAT);
        wechatAnswers();
        // Binding keeps the guest's fpid.
        assertEquals(guest, awaitJson("OnAccountBindAccountSuccess").getString("fpid"));
        ObterexAccountWrapper.getCurrentUserSocialInfo();
        await("OnGetCurrentUserSocialInfo");
        // After the social info answer, the session holds a WeChat entry.
        assertNotNull(ObterexSession.getInstance().getSocialInfo(SocialType.Wechat));

        ObterexAccountWrapper.unbind(WECHAT);
        await("OnAccountUnbindAccountSuccess");
        ObterexAccountWrapper.getCurrentUserSocialInfo();
        assertEquals("[]", await("OnGetCurrentUserSocialInfo"));
        // no binding left, none is kept
        assertNull(ObterexSession.getInstance().getSocialInfo(SocialType.Wechat));
    }

    @Test
    public void wechatUserDataThatCantBeHadIsReported() throws Exception {
        // put returns the secret it replaces, and the finally block puts that earlier value back
        // for later tests. With a secret the app does not hold, fetching user data fails.
        String secret = WechatHandler.APPS.put("wx_example_app", "another secret");
        try {
            ObterexAccountWrapper.login(WECHAT);
            wechatAnswers();
            assertEquals(ObterexError.WechatGetUserDataFailed.getIntValue(), awaitJson("OnAccountLoginError").getInt("error_code"));
        } finally {
            WechatHandler.APPS.put("wx_example_app", secret);
        }
    }

    @Test
    public void wechatLoginWithoutTheAppFails() throws Exception {
        // Every method of this proxy answers false, so the helper sees no WeChat app. The login
        // fails with the same error code as a failed user data fetch.
        ObterexWechatHelper.getInstance().api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> false); // no WeChat app on the device
        ObterexAccountWrapper.login(WECHAT);
        assertEquals(ObterexError.WechatGetUserDataFailed.getIntValue(), awaitJson("OnAccountLoginError").getInt("error_code"));
    }

    @Test
    public void facebookLoginBindAndLogout() throws Exception {
        ObterexAccountWrapper.login(FACEBOOK);
        // BUTTON_POSITIVE accepts the Facebook dialog. BUTTON_NEGATIVE, used below, cancels it and
        // ends in UserCanceledAction.
        facebookAnswers(AlertDialog.BUTTON_POSITIVE);
        JSONObject first = awaitJson("OnAccountLoginSuccess");
        assertEquals("Facebook", first.getString("account_type"));
        // Facebook's login gives no name: none is kept (the welcome shows the fpid)
        assertFalse(first.has("sns_name"));
        ObterexAccountWrapper.unbind(FACEBOOK);
        await("OnAccountUnbindAccountSuccess");
        // unbound, the Facebook user gets a new account
        ObterexAccountWrapper.switchAccount(FACEBOOK);
        facebookAnswers(AlertDialog.BUTTON_POSITIVE);
        // After the unbind, the same Facebook user gets a different fpid.
        assertNotEquals(first.getString("fpid"), awaitJson("OnAccountLoginSuccess").getString("fpid"));
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        // Logout also clears the Facebook access token.
        assertNull(AccessToken.getCurrentAccessToken());

        ObterexAccountWrapper.login(FACEBOOK);
        facebookAnswers(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ObterexError.UserCanceledAction.getIntValue(), awaitJson("OnAccountLoginError").getInt("error_code"));

        ObterexAccountWrapper.login(EXPRESS);
        String guest = awaitJson("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.bind(FACEBOOK);
        facebookAnswers(AlertDialog.BUTTON_POSITIVE);
        // the Facebook user already has its own account
        assertEquals(ObterexError.FacebookAccountBoundToOther.getIntValue(), awaitJson("OnAccountBindAccountError").getInt("error_code"));
        // The refused bind leaves the guest session in place.
        assertEquals(guest, ObterexAccount.getInstance().getSession().getFpid());
    }
}
