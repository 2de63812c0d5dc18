/*
 * Checks the account session's rules on a Robolectric device. It uses both the wrapper calls the
 * game makes and the session and account singletons directly. Each test starts the game and then
 * drives a login, bind, unbind or type query. It then waits for the named callback message the
 * wrapper sends to Unity and checks that message's JSON and the session's state. The
 * AccountTestSupport helpers do the start-up, the waiting on named messages and the making of new
 * emails, and PassportHandler expires tokens on the server side.
 */
package com.obterex.sdk.account;

import static com.obterex.sdk.account.AccountTestSupport.await;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static com.obterex.sdk.account.AccountTestSupport.newEmail;
import static com.obterex.sdk.account.AccountTestSupport.registerNewEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.PassportHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The session's rules: login or bind by state, a stale token, a taken email, the types the server offers. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSessionTest {

    @Before
    public void setUp() {
        // Runs before every test so the wrapper calls below have a started game to act on.
        AccountTestSupport.startGame();
    }

    @Test
    public void aStaleTokenOnRestoreLogsInAgainWithTheSameType() throws Exception {
        LocalStorageUtils.wipe("first_login_millis"); // a device where no one has logged in
        // Type index 0 is asked for here, and the account_type checked after the re-login below
        // shows it is the Express type.
        ObterexAccountWrapper.login(0);
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        // With the first-login timestamp wiped, this login counts as the first one on the device.
        assertTrue(ObterexSession.getInstance().isFirstLogin());
        String oldToken = ObterexSession.getInstance().getAuthToken();
        // Makes the server refuse this fpid's current token, so the restored session below cannot
        // simply reuse it.
        PassportHandler.expireTokens(fpid);

        // The saved session is restored before openSession, so opening starts from the stored
        // Express session and its now expired token.
        AccountTestSupport.restoreSession();
        ObterexAccountWrapper.openSession();

        JSONObject session = awaitJson("OnAccountLoginSuccess");
        assertEquals(fpid, session.getString("fpid"));
        assertEquals("Express", session.getString("account_type"));
        // A new token shows the session logged in again instead of keeping the stale one.
        // isFirstLogin turning false shows the first-login mark set by the earlier login is still
        // there.
        assertNotEquals(oldToken, ObterexSession.getInstance().getAuthToken());
        assertFalse(ObterexSession.getInstance().isFirstLogin());
    }

    @Test
    public void loginWhileLoggedInIsIgnoredAndAuthenticatingThenBinds() throws Exception {
        ObterexAccountWrapper.login(0);
        String fpid = awaitJson("OnAccountLoginSuccess").getString("fpid");
        Map<String, String> credential = new HashMap<>();
        credential.put("email", newEmail());
        credential.put("password", "pw");
        // The session is already logged in, so this email login is ignored and never adds the
        // method key to the credential map.
        ObterexAccount.getInstance().login(ObterexAccountType.Email, credential);
        assertFalse(credential.containsKey("method"));

        // Calling authenticate directly with method signup and the current fpid binds the email to
        // the logged-in account, which is answered with a bind success for the same fpid.
        credential.put("method", "signup");
        credential.put("fpid", fpid);
        ObterexSession.getInstance().authenticate(ObterexAccountType.Email, credential);
        assertEquals(fpid, awaitJson("OnAccountBindAccountSuccess").getString("fpid"));
        assertTrue(ObterexSession.getInstance().isActive());
    }

    @Test
    public void aNewAccountIsReportedWithItsEmail() throws Exception {
        String email = registerNewEmail("pw");
        // The flush pushes queued analytics lines to the collector, where the account report must
        // show up on the custom stream for this session's fpid.
        ObterexBi.getInstance().flush();
        JSONObject report = TestGame.awaitEvent(LogCollectorHandler.BI_APP_TAG + ".custom", "eas_report", ObterexSession.getInstance().getFpid());
        assertEquals(email, report.getJSONObject("detail").getString("email"));
    }

    @Test
    public void anEmailOfAnotherAccountIsBoundToOther() throws Exception {
        // The email is registered to one account and then a new guest account is made, so the bind
        // below targets an email owned elsewhere.
        String email = registerNewEmail("pw");
        ObterexAccountWrapper.logout();
        await("OnAccountLogout");
        ObterexAccountWrapper.createNewExpressAccount();
        await("OnAccountLoginSuccess");

        // Type index 1 is the Email type, and its credential is passed as a JSON string.
        ObterexAccountWrapper.bind(1, "{\"email\":\"" + email + "\",\"password\":\"pw\"}");
        assertEquals(ObterexError.AccountBoundToOther.getIntValue(),
                awaitJson("OnAccountBindAccountError").getInt("error_code"));
        // The refused bind leaves the session as the Express account it was.
        assertEquals("Express", ObterexSession.getInstance().getAccountType().name());
    }

    @Test
    public void unbindingAnEmailTheSessionLacksFailsWithoutARequest() throws Exception {
        ObterexAccountWrapper.login(0);
        await("OnAccountLoginSuccess");
        // The guest session has no email bound, so unbinding type 1 is answered with
        // EmailNotFound.
        ObterexAccountWrapper.unbind(1);
        assertEquals(ObterexError.EmailNotFound.getIntValue(),
                awaitJson("OnAccountUnbindAccountError").getInt("error_code"));
    }

    @Test
    public void theServersTypesWithoutSocialOnesWhoseHelperIsOff() {
        // A one-slot array lets the anonymous listener hand the set back to the test thread, and
        // any error fails the test at once.
        Set<ObterexAccountType>[] types = new Set[1];
        ObterexAccount.getInstance().getAvailableAccountTypes(new ObterexAccount.OnGetAccountTypesListener() {
            @Override
            public void onSuccess(Set<ObterexAccountType> accountTypes) {
                types[0] = accountTypes;
            }

            @Override
            public void onError(ObterexError error) {
                throw new AssertionError(error);
            }
        });
        TestGame.await(() -> types[0] != null);
        // Exactly these four types are expected, so any other type the server offers must have
        // been left out of the set.
        assertEquals(EnumSet.of(ObterexAccountType.Express, ObterexAccountType.Email, ObterexAccountType.Facebook, ObterexAccountType.WeChat), types[0]);
        UnityPlayer.messages.clear();
    }
}
