/*
 * Tests the FP user center and role manager, reached through account type 7 once useUserCenter is
 * on. setUp starts the game and turns on the user center with the server's app id, keys and
 * secret. It also gives FunSdk the current Activity and clears any FP user left by an earlier
 * test. Each test works the shown native views through find, type and tap, and each of these polls
 * the main looper until the wanted view appears. gameAccount, bindToNewAccount and signUp build
 * the accounts the tests need: an email game account named "Knight Ana", bound to a new
 * user-center account that uses password "pw-1".
 */
package com.obterex.sdk.account;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static com.obterex.sdk.account.AccountTestSupport.newEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorlabex.ui.account.user.SocialType;
import com.milavia.sdk.base.FunSdk;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.stub.FpUserCenterHandler;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.PassportHandler;
import com.obterex.stub.StubServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FP user center and role manager, with useUserCenter on, as Unity drives them (account type 7). */
@RunWith(RobolectricTestRunner.class)
public class ObterexFpHelperTest {
    /**
     * This is the account type passed to the wrapper's login, bind and unbind.
     */
    private static final int LORLABEX = 7;

    @Before
    public void setUp() {
        AccountTestSupport.startGame();
        // This uses the matching app secret. aWrongSignatureIsRefusedByTheServerAndReported later
        // swaps in a wrong one.
        userCenter(FpUserCenterHandler.APP_SECRET);
        FunSdk.setActivity(ContextUtils.getCurrentActivity());
        // AccountManager is a singleton that outlives a test, so the FP user is cleared here and
        // each test starts without a user-center account.
        AccountManager.getInstance().setFpUser(null);
    }

    /**
     * Replaces the whole fpUserCenter config. Only the app secret varies between calls.
     */
    private static void userCenter(String appSecret) {
        ObterexSdk.obterexSdkDataUpdate("{\"fpUserCenter\":{\"useUserCenter\":true,\"app_id\":\"" + FpUserCenterHandler.APP_ID
                + "\",\"base_server\":\"" + StubServer.get().url("") + "\",\"api_key\":\"" + FpUserCenterHandler.API_KEY
                + "\",\"api_iv\":\"" + FpUserCenterHandler.API_IV + "\",\"app_secret\":\"" + appSecret + "\",\"lang\":\"en\"}}");
    }

    /** Binds the game account to a new user-center account, signed up on the bind's page; gives the account. */
    private static String bindToNewAccount(String fpid) throws Exception {
        // The bind opens the user center's login page. Signing up a new account there binds it to
        // the logged-in game account, which is echoed back as the same fpid.
        ObterexAccountWrapper.bind(LORLABEX);
        String account = newEmail();
        signUp(account);
        assertEquals(fpid, awaitJson("OnAccountBindAccountSuccess").getString("fpid"));
        return account;
    }

    @Test
    public void aRoleBoundThroughTheUserCenterIsPickedInTheRoleManagerToLogIn() throws Exception {
        String fpid = gameAccount();
        String account = bindToNewAccount(fpid);
        // a second role, with its own name, bound to the same account
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        String other = gameAccount();
        ObterexSdk.obterexSdkDataUpdate("{\"gameUserInfoUpdate\":{\"game_user_name\":\"Mage Bo\"}}");
        ObterexAccountWrapper.bind(LORLABEX);
        type("fp_uc_account", account);
        type("fp_uc_password", "pw-1");
        tap("Log in");
        awaitJson("OnAccountBindAccountSuccess");

        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        ObterexAccountWrapper.login(LORLABEX);
        // The role manager lists bound roles as "name (fpid)" and marks one with ", last played".
        // Waiting for the Mage Bo label makes sure the list has loaded before the test taps the
        // first role, whose label has no mark.
        await(() -> find("Mage Bo (" + other + "), last played") != null);
        tap("Knight Ana (" + fpid + ")");
        JSONObject session = awaitJson("OnAccountLoginSuccess");
        assertEquals(fpid, session.getString("fpid"));
        assertEquals("LorlaBex", session.getString("account_type"));
        // sns_name carries the user-center account, which is the email that was signed up.
        assertEquals(account, session.getString("sns_name"));

        // flush sends the BI events held so far. The role switch must appear as a custom
        // "role_manager" event whose action is "change_role".
        ObterexBi.getInstance().flush();
        JSONObject bi = TestGame.awaitEvent(LogCollectorHandler.BI_APP_TAG + ".custom", "role_manager");
        assertEquals("change_role", bi.getJSONObject("detail").getString("action"));
    }

    @Test
    public void aRoleWhoseFpidIsBeyondIntIsMarkedLastPlayed() throws Exception {
        Field field = PassportHandler.class.getDeclaredField("nextFpid");
        field.setAccessible(true);
        AtomicLong next = (AtomicLong) field.get(null);
        // The server's next fpid is set to 3000000000, which is above Integer.MAX_VALUE
        // (2147483647). The finally block restores the old value even if registration fails, so
        // later tests get their usual fpids.
        long before = next.getAndSet(3000000000L);
        String fpid;
        try {
            fpid = gameAccount();
        } finally {
            next.set(before);
        }
        bindToNewAccount(fpid);
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        ObterexAccountWrapper.login(LORLABEX);
        // Even with an fpid beyond int, the role must still get the ", last played" mark.
        await(() -> find("Knight Ana (" + fpid + "), last played") != null);
    }

    @Test
    public void switchingAccountShowsTheLoginPageAndClosingTheRoleManagerCancels() throws Exception {
        String first = newEmail();
        ObterexAccountWrapper.login(LORLABEX);
        // A login to a user-center account that has no bound role shows the role manager with a
        // "No role is bound" notice.
        signUp(first);
        await(() -> find("No role is bound to this account") != null);
        // "Switch account" goes back to the login page. The second sign-up then shows up in the
        // role manager's "Account: " line.
        tap("Switch account");
        String second = newEmail();
        signUp(second);
        await(() -> find("Account: " + second) != null);
        // Closing the role manager ends the login with UserCanceledAction, yet the FP user remains
        // the second account.
        tap("Close");
        JSONObject error = awaitJson("OnAccountLoginError");
        assertEquals(ObterexError.UserCanceledAction.getIntValue(), error.getInt("error_code"));
        assertEquals(second, AccountManager.getInstance().getFpUser().displayName);
    }

    @Test
    public void unbindingIsVerifiedFirstAndTheUserCenterShowsTheAccount() throws Exception {
        String fpid = gameAccount();
        String account = bindToNewAccount(fpid);
        long uid = AccountManager.getInstance().getFpUser().fpUid;

        ObterexAccountWrapper.showUserCenter();
        // The user center shows the account's fpUid and email on one line.
        await(() -> find("Account ID: " + uid + " " + account) != null);
        tap("Close");

        // The bound social id for the unbind is "kg:" followed by the user-center uid.
        ObterexAccountWrapper.unbind(LORLABEX, "kg:" + uid);
        // A wrong password shows the server's error on the page and sends no unbind error to
        // Unity. A second try with the right password completes the unbind.
        type("fp_uc_password", "wrong");
        tap("Verify");
        await(() -> find("Failed (110004): wrong account or password") != null);
        type("fp_uc_password", "pw-1");
        tap("Verify");
        assertEquals(fpid, awaitJson("OnAccountUnbindAccountSuccess").getString("fpid"));
        assertFalse(UnityPlayer.messages.toString().contains("OnAccountUnbindAccountError"));

        // a logout forgets the LorlaBex info kept for the account (the next one's user center would open for it)
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        assertNull(ObterexSession.getInstance().getSocialInfo(SocialType.LorlaBex));
    }

    @Test
    public void aWrongSignatureIsRefusedByTheServerAndReported() throws Exception {
        gameAccount();
        ObterexAccountWrapper.bind(LORLABEX);
        signUp(newEmail());
        awaitJson("OnAccountBindAccountSuccess");
        // The user center is reconfigured with a wrong app secret after the bind, so the next
        // login's request fails.
        userCenter("not-the-secret");
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.login(LORLABEX);
        JSONObject error = awaitJson("OnAccountLoginError");
        assertEquals(ObterexError.LoginFailed.getIntValue(), error.getInt("error_code"));
        // A login that fails this way reports LoginFailed and never opens the role manager, so no
        // "Switch account" button appears.
        assertNull(find("Switch account"));
    }

    /** A game account of an email, logged in; its fpid. */
    private static String gameAccount() {
        // Registering with an email also logs the account in, so its fpid is read from the login
        // success message.
        ObterexAccountWrapper.registerWithEmail(newEmail(), "pw");
        try {
            String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
            ObterexSdk.obterexSdkDataUpdate("{\"gameUserInfoUpdate\":{\"game_user_name\":\"Knight Ana\"}}");
            return fpid;
        } catch (org.json.JSONException e) {
            // JSONException is turned into AssertionError, so callers need not declare it.
            throw new AssertionError(e);
        }
    }

    /** Fills the user center's login page and signs up. */
    private static void signUp(String account) {
        // The password is always "pw-1", which is the one the tests later type to log in or
        // verify.
        type("fp_uc_account", account);
        type("fp_uc_password", "pw-1");
        tap("Sign up");
    }

    private static void type(String id, String text) {
        // The view may not exist until a page has been shown, so this waits for it before setting
        // the text.
        await(() -> find(id) != null);
        ((TextView) find(id)).setText(text);
    }

    private static void tap(String text) {
        await(() -> find(text) != null);
        find(text).performClick();
    }

    /** The shown view with that text or id name (the top one). */
    private static View find(String key) {
        // views lists matches in pre-order, root first, so the last match is the one met latest in
        // the tree. If nothing matches the result is null, which the waits poll on.
        List<View> found = TestGame.views(ContextUtils.getCurrentActivity().getWindow().getDecorView(), key);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
