/*
 * Each test starts with a game whose express account is logged in and whose account manager panel
 * is showing, with stored accounts wiped first so earlier runs leave no entries. Tests tap panel
 * controls by their text and, where a login page opens, answer it through its KGSocial JavaScript
 * interface; replies to the game are read with awaitJson and background results with await. Panel
 * feedback is checked through the tips text, whose trailing code in parentheses marks the outcome.
 */
package com.lorlabex.ui.account;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.views;
import static com.obterex.sdk.account.AccountTestSupport.awaitJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlabex.kgsocial.KGSocial;
import com.lorlabex.ui.account.user.KGUIAccountUserData;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.AccountTestSupport;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stub.StubServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The multi-account panel, opened as Unity opens it, its controls tapped and the KG pages answered. */
@RunWith(RobolectricTestRunner.class)
public class KGUIAccountTest {
    private Dialog panel;

    @Before
    public void start() {
        AccountTestSupport.startGame();
        // Account requests go to the stub's /kg path.
        ObterexSdk.obterexSDKInit("{\"kg_account_server_url\":\"" + StubServer.get().url("/kg") + "\"}", null);
        LocalStorageUtils.wipe("LORLABEX_ACCOUNT_INFO");
        ObterexAccountWrapper.createNewExpressAccount();
        awaitJson("OnAccountLoginSuccess");
        // The user info marks the SDK as account manager, with facebook as a social type, before
        // the panel is opened.
        ObterexSdk.logUserInfoUpdate("{\"is_sdk_account_manager\":true,\"socialTypes\":[\"facebook\"]}");
        ObterexAccountWrapper.showAccountManagerView();
        // The panel is the newest dialog right after it is shown; tests keep this reference even
        // when other dialogs open on top.
        panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
    }

    private void tap(String text) {
        List<View> found = views(panel.getWindow().getDecorView(), text);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
    }

    private String tips() {
        return ((TextView) panel.findViewById(R.id.kg_ui_account__tips)).getText().toString();
    }

    /** Taps "log in another account" and answers the KG login page with that account. */
    private void logInThroughPage(String uid, String token, String name) throws Exception {
        tap(panel.getContext().getString(R.string.kg_ui_account__login_more_account));
        // The login page is a WebView placed as the first content child of the newest dialog.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // After the URL check, the page's answer is played by posting eventCode 1001 with the
        // account fields to its KGSocial interface.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(StubServer.get().url("/kg/kgsocial/login?")));
        ((KGSocial) shadowOf(page).getJavascriptInterface("KGSocial")).postMessage("{\"eventCode\":1001,\"parameters\":{\"uid\":\"" + uid
                + "\",\"token\":\"" + token + "\",\"nickName\":\"" + name + "\",\"level\":\"12\",\"pictureUrl\":\"/p.png\"}}");
    }

    @Test
    public void logInSwitchRoleKeepLoginAndForwardFromThePanel() throws Exception {
        logInThroughPage("700001", "kg-token-alice", "alice");
        // Logging in loads the account's roles in the background; the second role's row is awaited
        // by its label.
        await(() -> !views(panel.getWindow().getDecorView(), "alice-role2").isEmpty());
        // Index 1 is the second role, the one whose row is tapped next.
        String role2 = KGUIAccount.getInstance().getKGUIAccountData().getCurrentRoleListData().getRoleList().get(1).getFpid();

        tap("alice-role2");
        JSONObject session = awaitJson("OnAccountLoginSuccess");
        // Switching to a role logs the game in with sns_id "kg:" plus the KG uid and the role's
        // fpid.
        assertEquals("kg:700001", session.getString("sns_id"));
        assertEquals(role2, session.getString("fpid"));
        tap(panel.getContext().getString(R.string.kg_ui_account__refresh));
        // After refresh the current role's row is marked with a ✓.
        await(() -> !views(panel.getWindow().getDecorView(), "✓ alice-role2").isEmpty());

        tap("Keep login · alice");
        // The tips end with the outcome code, 1110 here, and the stored entry's isKeepLogin
        // becomes false.
        assertTrue(tips(), tips().endsWith("(1110)"));
        assertFalse(new JSONArray(LocalStorageUtils.retrieve("LORLABEX_ACCOUNT_INFO", "[]")).getJSONObject(0).getBoolean("isKeepLogin"));

        // ✕ removes the account's row and its stored entry, leaving an empty array.
        tap("✕ alice");
        assertTrue(views(panel.getWindow().getDecorView(), "✕ alice").isEmpty());
        assertEquals("[]", LocalStorageUtils.retrieve("LORLABEX_ACCOUNT_INFO", "[]"));

        tap(panel.getContext().getString(R.string.kg_ui_account__faq));
        // The FAQ control forwards to the game as an account manager callback with eventCode 4001.
        assertEquals(4001, awaitJson("OnAccountManagerCallback").getInt("eventCode"));
    }

    @Test
    public void roleListIsAskedWithTheAccountsBearerToken() throws Exception {
        // Read once; later checks rely on this same object reflecting each login.
        KGUIAccountUserData data = KGUIAccount.getInstance().getKGUIAccountData();
        logInThroughPage("700002", "kg-token-stale", "bob");
        // With the stale token the role list stays empty and the tips end with 1108.
        await(() -> tips().endsWith("(1108)"));
        assertTrue(data.getCurrentRoleListData().getRoleList().isEmpty());

        logInThroughPage("700002", "kg-token-bob", "bob");
        await(() -> data.getCurrentRoleListData().getRoleList().size() == 1);
        assertEquals("bob-role1", data.getCurrentRoleListData().getRoleList().get(0).getPlayerName());

        // Logging in again with the same account and token ends with code 1111.
        logInThroughPage("700002", "kg-token-bob", "bob");
        await(() -> tips().endsWith("(1111)"));
    }
}
