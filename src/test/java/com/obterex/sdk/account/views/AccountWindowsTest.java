/*
 * Drives the account windows the way a player would. Each test opens a flow through the Unity
 * wrapper, finds the newest popup window, types into its fields and taps its buttons. It then
 * waits on the messages sent to the game and on the size and contents of WindowManager's stack.
 * Every helper acts on the latest popup, so after a tap that opens or closes a window, the next
 * helper call targets whichever window is now on top. The tests cover guest and email login,
 * binding, forced binding, the user center's password change and bind, password reset, account
 * switch and social re-login.
 */
package com.obterex.sdk.account.views;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static com.obterex.sdk.account.AccountTestSupport.facebookAnswers;
import static com.obterex.sdk.account.AccountTestSupport.newEmail;
import static com.obterex.sdk.account.AccountTestSupport.registerNewEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obterex.sdk.ObterexError;
import com.facebook.login.LoginManager;
import com.obterex.sdk.account.AccountTestSupport;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.R;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account windows as a player uses them, opened through the Unity bridge, against the stand-in passport server. */
@RunWith(RobolectricTestRunner.class)
public class AccountWindowsTest {
    /**
     * Type indexes passed to the wrapper for the guest and Facebook logins.
     */
    private static final int EXPRESS = 0, FACEBOOK = 2;

    @Before
    public void setUp() {
        AccountTestSupport.startGame();
    }

    /** The window stack outlives the test's activity. */
    @After
    public void tearDown() {
        // Without this, a window left open by one test would still be on the stack when the next
        // test starts.
        WindowManager.getInstance().clearWindows();
    }

    private static PopupWindow top() {
        // Robolectric records the popups shown on the application, and the latest one is taken to
        // be the window on top.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void tap(int id) {
        // Asserting that the window is showing first makes a tap on an already dismissed window
        // fail instead of clicking a hidden view.
        assertTrue(top().isShowing());
        top().getContentView().findViewById(id).performClick();
    }

    private static void type(int id, String text) {
        ((TextView) top().getContentView().findViewById(id)).setText(text);
    }

    private static String text(int id) {
        return ((TextView) top().getContentView().findViewById(id)).getText().toString();
    }

    /** Taps the account type button with that label, once the server's types are there. */
    private static void tapType(String label) {
        View[] found = new View[1];
        // Polls because the type buttons can appear later. If two buttons share the label, the
        // last one found is tapped.
        await(() -> {
            ViewGroup types = top().getContentView().findViewById(R.id.fp__account_types);
            for (int i = 0; i < types.getChildCount(); i++) {
                if (label.equals(((TextView) types.getChildAt(i)).getText().toString())) {
                    found[0] = types.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        found[0].performClick();
    }

    /** Fills the window that the Email type opens and taps its button. */
    private static void fillEmailWindow(String email, String password, int button) {
        tapType("Email");
        type(R.id.fp__account_email, email);
        type(R.id.fp__account_password, password);
        tap(button);
    }

    private static void awaitText(int id, String text) {
        // Waits rather than asserts, since the status text changes only after the server answers.
        await(() -> text.equals(text(id)));
    }

    @Test
    public void mainWindowLogsInAsGuestAndByEmailAndWelcomesThePlayer() throws Exception {
        ObterexAccountWrapper.login();
        // Guest is the button label for the Express type.
        tapType("Guest");
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        // A successful login closes every window, leaving the stack empty. The welcome text names
        // the fpid for a guest and the email for an email account.
        assertEquals(0, WindowManager.getInstance().getStackSize());
        assertEquals("Welcome, " + fpid, text(R.id.fp__account_login_welcome_msg));
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        String email = newEmail();
        ObterexAccountWrapper.login();
        fillEmailWindow(email, "pw1", R.id.fp__account_signup);
        String emailFpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.login();
        fillEmailWindow(email, "wrong", R.id.fp__account_login);
        // the window shows the error and stays; the game hears nothing yet
        await(() -> ObterexError.LoginFailed.getLocalizedErrorMsg().equals(ShadowToast.getTextOfLatestToast()));
        // The main login window is still on the stack, so the password can be corrected in place.
        assertTrue(WindowManager.getInstance().isMainLoginInStack());
        type(R.id.fp__account_password, "pw1");
        tap(R.id.fp__account_login);
        JSONObject session = awaitJson("OnAccountLoginSuccess");
        assertEquals(emailFpid, session.getString("fpid"));
        // The earlier wrong password sent no login error to the game.
        assertFalse(UnityPlayer.messages.toString().contains("OnAccountLoginError"));
        assertEquals("Welcome, " + email, text(R.id.fp__account_login_welcome_msg));
    }

    @Test
    public void bindWindowBindsAnEmail() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        String email = newEmail();

        ObterexAccountWrapper.bind();
        fillEmailWindow(email, "pw", R.id.fp__account_bind);
        JSONObject bound = awaitJson("OnAccountBindAccountSuccess");
        // Binding keeps the guest's fpid and adds the email, and the bind window closes with the
        // stack emptied.
        assertEquals(fpid, bound.getString("fpid"));
        assertEquals(email, bound.getString("email"));
        assertEquals(0, WindowManager.getInstance().getStackSize());
    }

    @Test
    public void forcedBindingWindowClosedStillEndsTheLogin() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        // the game comes back eight days after the first login (the config forces binding after seven)
        com.obterex.sdk.utils.LocalStorageUtils.save("first_login_millis", System.currentTimeMillis() - 8 * 86400000L);
        // 8 × 86400000 ms is eight days before now. The session is saved and marked Closed so that
        // openSession below has to reopen it from storage.
        com.obterex.sdk.account.ObterexSession.getInstance().save();
        com.obterex.sdk.account.ObterexSession.getInstance().state = com.obterex.sdk.account.ObterexSession.State.Closed;

        ObterexAccountWrapper.openSession();
        // The open-session answer reports a logged-in player, but the forced binding window holds
        // back the login success until the player deals with it.
        assertTrue(awaitJson("OnAccountOpenSession").getBoolean("is_logged_in"));
        await(() -> WindowManager.getInstance().getStackSize() == 1);
        assertFalse(UnityPlayer.messages.toString().contains("OnAccountLoginSuccess"));
        // Closing the binding window without binding still sends the login success for the same
        // fpid.
        tap(R.id.fp__account_close);
        assertEquals(fpid, awaitJson("OnAccountLoginSuccess").getString("fpid"));
        assertEquals(0, WindowManager.getInstance().getStackSize());
    }

    @Test
    public void userCenterChangesThePasswordAndTheGameHearsItClose() throws Exception {
        String email = registerNewEmail("old");

        ObterexAccountWrapper.showUserCenter();
        await(() -> WindowManager.getInstance().isUserCenterInStack());
        tap(R.id.fp__account_change_password);
        // A wrong old password shows FailedChangePassword in the status line and keeps the window
        // open for another try.
        type(R.id.fp__account_old_password, "wrong");
        type(R.id.fp__account_new_password, "new");
        tap(R.id.fp__account_change);
        awaitText(R.id.fp__account_status, ObterexError.FailedChangePassword.getLocalizedErrorMsg());
        type(R.id.fp__account_old_password, "old");
        tap(R.id.fp__account_change);
        awaitText(R.id.fp__account_status, "Your password has been changed.");
        // Back returns to the user center, and closing it sends OnAccountCloseUserCenter with the
        // account's email.
        tap(R.id.fp__account_back);
        tap(R.id.fp__account_close);
        assertEquals(email, awaitJson("OnAccountCloseUserCenter").getString("email"));
        assertEquals(0, WindowManager.getInstance().getStackSize());

        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        // Logging in with the new password shows the change reached the server.
        ObterexAccountWrapper.loginWithEmail(email, "new");
        assertEquals(email, awaitJson("OnAccountLoginSuccess").getString("email"));
    }

    @Test
    public void bindFromTheUserCenterReachesTheGameWhenItCloses() throws Exception {
        ObterexAccountWrapper.login(EXPRESS);
        await("OnAccountLoginSuccess");

        ObterexAccountWrapper.showUserCenter();
        await(() -> WindowManager.getInstance().isUserCenterInStack());
        tap(R.id.fp__account_bind_account);
        fillEmailWindow(newEmail(), "pw", R.id.fp__account_bind);
        // After the bind only the user center is left on the stack, and the game has not yet been
        // told of the bind.
        await(() -> WindowManager.getInstance().getStackSize() == 1);
        assertFalse(UnityPlayer.messages.toString().contains("OnAccountBindAccountSuccess"));
        tap(R.id.fp__account_close);
        // The close message and the held bind success both reach the game once the user center
        // closes.
        await("OnAccountCloseUserCenter");
        await("OnAccountBindAccountSuccess");
    }

    @Test
    public void resetPasswordWindowShowsTheAnswers() throws Exception {
        String email = registerNewEmail("pw");
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        ObterexAccountWrapper.login();
        tapType("Email");
        tap(R.id.fp__account_forgot_password);
        type(R.id.fp__account_email, newEmail());
        tap(R.id.fp__account_send);
        // An unknown email shows EmailNotFound, and a registered one then shows the sent message.
        awaitText(R.id.fp__account_status, ObterexError.EmailNotFound.getLocalizedErrorMsg());
        type(R.id.fp__account_email, email);
        tap(R.id.fp__account_send);
        awaitText(R.id.fp__account_status, "A mail to reset your password is on its way.");
        tap(R.id.fp__account_back);
        assertTrue(WindowManager.getInstance().isMainLoginInStack());
        // The reset stays inside the windows, and no message naming ResetPassword reaches the
        // game.
        assertFalse(UnityPlayer.messages.toString().contains("ResetPassword"));
    }

    @Test
    public void switchAccountWindowLogsInAnotherAccount() throws Exception {
        ObterexAccountWrapper.registerWithEmail(newEmail(), "pw");
        String emailFpid = awaitJson("OnAccountLoginSuccess").getString("fpid");

        ObterexAccountWrapper.showUserCenter();
        await(() -> WindowManager.getInstance().isUserCenterInStack());
        tap(R.id.fp__account_switch_account);
        // Choosing Guest in the switch window logs in a new Express account with a different fpid
        // and closes every window.
        tapType("Guest");
        JSONObject guest = awaitJson("OnAccountLoginSuccess");
        assertEquals("Express", guest.getString("account_type"));
        assertNotEquals(emailFpid, guest.getString("fpid"));
        assertEquals(0, WindowManager.getInstance().getStackSize());
        // the switch is over: a logout reaches the game again
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
    }

    @Test
    public void socialReLoginWindowsFindTheBoundAccountOrAnother() throws Exception {
        ObterexAccountWrapper.login(FACEBOOK);
        // Presses the positive button of the Facebook dialog so the login goes on.
        facebookAnswers(AlertDialog.BUTTON_POSITIVE);
        String bound = awaitJson("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        // needSocialReLogin opens a re-login window titled for Facebook, and yes plus consent logs
        // back into the bound account.
        ObterexAccount.getInstance().needSocialReLogin();
        assertEquals("Log in with Facebook", text(R.id.fp__account_title));
        tap(R.id.fp__account_yes);
        facebookAnswers(AlertDialog.BUTTON_POSITIVE);
        assertEquals(bound, awaitJson("OnAccountLoginSuccess").getString("fpid"));
        assertEquals(0, WindowManager.getInstance().getStackSize());
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");

        // another Facebook user on the device now
        String deviceUser = LoginManager.deviceUserId;
        // With a different device user, the re-login finds no bound account and pushes a second
        // window titled Another account. Yes there logs in another account whose sns_id carries
        // that id. The finally block restores the id.
        LoginManager.deviceUserId = "200002";
        try {
            ObterexAccount.getInstance().needSocialReLogin();
            tap(R.id.fp__account_yes);
            facebookAnswers(AlertDialog.BUTTON_POSITIVE);
            await(() -> WindowManager.getInstance().getStackSize() == 2);
            assertEquals("Another account", text(R.id.fp__account_title));
            tap(R.id.fp__account_yes);
            JSONObject other = awaitJson("OnAccountLoginSuccess");
            assertNotEquals(bound, other.getString("fpid"));
            assertEquals("fb:200002", other.getString("sns_id"));
        } finally {
            LoginManager.deviceUserId = deviceUser;
        }
    }
}
