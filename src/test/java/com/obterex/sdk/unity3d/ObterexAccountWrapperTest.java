/*
 * Robolectric tests that drive ObterexAccountWrapper as Unity does and read each outcome back from
 * the messages sent to Unity. They cover guest login and new guests, email registration, login
 * with right and wrong passwords, and binding and unbinding an email. They also cover restoring a
 * stored session, switching between accounts including cancelled and refused switches, password
 * reset, and U8 login. Each test starts the game afresh in setUp, and AccountTestSupport supplies
 * the waits, fresh email addresses and dialog answers.
 */
package com.obterex.sdk.unity3d;

import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static com.obterex.sdk.account.AccountTestSupport.facebookAnswers;
import static com.obterex.sdk.account.AccountTestSupport.newEmail;
import static com.obterex.sdk.account.AccountTestSupport.registerNewEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.AccountTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.R;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


/** The account jobs as Unity calls them, against the stand-in passport server. */
@RunWith(RobolectricTestRunner.class)
public class ObterexAccountWrapperTest {
    /**
     * Login type codes passed to the wrapper's login, bind, unbind and switchAccount calls.
     */
    private static final int EXPRESS = 0, EMAIL = 1, FACEBOOK = 2;

    @Before
    public void setUp() {
        AccountTestSupport.startGame();
    }

    @Test
    public void guestLoginKeepsTheDeviceAccountAndANewGuestIsAnother() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        JSONObject first = awaitJson("OnAccountLoginSuccess");
        assertEquals("Express", first.getString("account_type"));
        // The session's fpid is also the uid of the SDK's current user.
        assertEquals(ObterexAccount.getInstance().getSession().getFpid(), ContextUtils.getCurrentUser().getUid());
        ObterexAccountWrapper.logout();
        // Logout sends an empty message and clears both the logged-in flag and the current user.
        assertEquals("", await("OnAccountLogout"));
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
        assertNull(ContextUtils.getCurrentUser());

        ObterexAccountWrapper.login(EXPRESS);
        // A second guest login on the same device returns the same fpid.
        assertEquals(first.getString("fpid"), awaitJson("OnAccountLoginSuccess").getString("fpid"));
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.createNewExpressAccount();
        // createNewExpressAccount makes a guest with a different fpid.
        assertNotEquals(first.getString("fpid"), awaitJson("OnAccountLoginSuccess").getString("fpid"));
    }

    @Test
    public void emailRegistrationThenLogin() throws Exception {
        String email = newEmail();
        // The password holds a space and the &, = and + signs, and the login below with the same
        // text must reach the same account.
        ObterexAccountWrapper.registerWithEmail(email, "s3cret pass&=+");
        JSONObject registered = awaitJson("OnAccountLoginSuccess");
        assertEquals(email, registered.getString("email"));
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.loginWithEmail(email, "s3cret pass&=+");
        JSONObject session = awaitJson("OnAccountLoginSuccess");
        assertEquals(registered.getString("fpid"), session.getString("fpid"));
        assertEquals("Email", session.getString("account_type"));
        // The newest popup is the welcome window, whose message names the email.
        PopupWindow welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Welcome, " + email, ((TextView) welcome.getContentView()
                .findViewById(R.id.fp__account_login_welcome_msg)).getText().toString());
    }

    @Test
    public void wrongPasswordSendsTheErrorToUnity() throws Exception {
        String email = registerNewEmail("right");
        // Logs out the account that registerNewEmail signed in, so the wrong login starts with
        // nobody logged in.
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.loginWithEmail(email, "wrong");
        assertEquals(ObterexError.LoginFailed.getIntValue(), awaitJson("OnAccountLoginError").getInt("error_code"));
        // A failed login leaves nobody logged in.
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
    }

    @Test
    public void bindAnEmailToAGuestThenUnbindIt() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        String email = newEmail();

        // The email bind takes its credentials as a JSON string.
        ObterexAccountWrapper.bind(EMAIL, "{\"email\":\"" + email + "\",\"password\":\"pw\"}");
        JSONObject bound = awaitJson("OnAccountBindAccountSuccess");
        assertEquals(fpid, bound.getString("fpid"));
        assertEquals(email, bound.getString("email"));

        ObterexAccountWrapper.unbind(EMAIL);
        JSONObject unbound = awaitJson("OnAccountUnbindAccountSuccess");
        assertEquals(fpid, unbound.getString("fpid"));
        assertEquals("Express", unbound.getString("account_type"));
        // Unbinding the only email turns the account back into an Express one, with the same fpid
        // and no email field.
        assertFalse(unbound.has("email"));
    }

    @Test
    public void sessionIsRestoredAfterTheGameRestarts() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");

        // openSession below must bring back the session of this login.
        AccountTestSupport.restoreSession();

        ObterexAccountWrapper.openSession();
        // openSession reports is_logged_in and also sends a login success carrying the earlier
        // fpid.
        assertTrue(awaitJson("OnAccountOpenSession").getBoolean("is_logged_in"));
        assertEquals(fpid, awaitJson("OnAccountLoginSuccess").getString("fpid"));
    }

    @Test
    public void switchToAnotherAccountAndBack() throws Exception {
        String email = newEmail();
        ObterexAccountWrapper.registerWithEmail(email, "pw");
        String emailFpid = awaitJson("OnAccountLoginSuccess").getString("fpid");

        ObterexAccountWrapper.switchAccount(EXPRESS);
        JSONObject guest = awaitJson("OnAccountLoginSuccess");
        // A switch to Express from an email account gives a guest with another fpid and no email.
        assertNotEquals(emailFpid, guest.getString("fpid"));
        assertFalse(guest.has("email"));

        // the player cancels the Facebook login: the switch fails and the guest session comes back
        ObterexAccountWrapper.switchAccount(FACEBOOK);
        facebookAnswers(AlertDialog.BUTTON_NEGATIVE);
        await("OnAccountSwitchAccountError");
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
        assertEquals(guest.getString("fpid"), ObterexAccount.getInstance().getSession().getFpid());
        ObterexAccountWrapper.getCurrentUserSocialInfo();
        // An empty JSON array means the guest has no social binding, so the cancelled Facebook
        // login bound nothing.
        assertEquals("[]", await("OnGetCurrentUserSocialInfo"));

        // to Facebook and back to the guest, who has no Facebook id
        ObterexAccountWrapper.switchAccount(FACEBOOK);
        facebookAnswers(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Facebook", awaitJson("OnAccountLoginSuccess").getString("account_type"));
        ObterexAccountWrapper.switchAccount(EXPRESS);
        JSONObject back = awaitJson("OnAccountLoginSuccess");
        // Switching back to Express returns the same guest's fpid, not a new guest.
        assertEquals(guest.getString("fpid"), back.getString("fpid"));
        assertFalse(back.has("sns_id"));

        // a switch that the passport refuses (a wrong password typed in the login window) ends too: a later logout is told
        ObterexAccount.getInstance().switchAccount(null);
        ObterexAccountWrapper.loginWithEmail(email, "wrong");
        await("OnAccountSwitchAccountError");
        // No window is left on the window stack after the refused switch.
        assertEquals(0, WindowManager.getInstance().getStackSize());
        ObterexAccountWrapper.logout();
        // Logout still answers with its empty message.
        assertEquals("", await("OnAccountLogout"));
    }

    @Test
    public void resetPasswordAnswersWithTheAccount() throws Exception {
        String email = newEmail();
        ObterexAccountWrapper.registerWithEmail(email, "pw");
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");

        ObterexAccountWrapper.resetPassword(email);
        // A reset for a known email answers with that account's fpid.
        assertEquals(fpid, await("OnAccountResetPasswordSuccess"));
        ObterexAccountWrapper.resetPassword(newEmail());
        // An email with no account gives EmailNotFound.
        assertEquals(ObterexError.EmailNotFound.getIntValue(),
                awaitJson("OnAccountResetPasswordError").getInt("error_code"));
    }

    @Test
    public void u8LoginAnswersWithTheSession() throws Exception {
        // Debug logging is on so that the check below sees the lines the SDK writes.
        ObterexSdk.setDebugLog(true);
        ObterexAccountWrapper.loginWithU8("u8app", "4242", "u8-token");
        JSONObject session = awaitJson("OnAccountLoginSuccess");
        assertTrue(session.getString("session_key").length() > 0);
        // the game's debug log names neither the token nor the session key
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            // Each captured log line is checked, and the offending line becomes the assertion's
            // message.
            assertFalse(line.msg, line.msg.contains("u8-token") || line.msg.contains(session.getString("session_key")));
        }
        ObterexAccountWrapper.loginWithU8("u8app", "4242", "u8-token");
        // A second U8 login with the same data returns the same fpid.
        assertEquals(session.getString("fpid"), awaitJson("OnAccountLoginSuccess").getString("fpid"));
    }
}
