/*
 * Exercises KGPrivacy's local and global consent popups, its config refresh and its document
 * viewer against the stub server, reading callback strings from results and stored versions from
 * SPUtil. Every call goes through sendMessageToSdk as a JSON method message followed by idling the
 * main looper; replies that depend on the server are waited for with await. Screens are found
 * through top(), the newest child of the activity's content view, and buttons by the text of
 * string resources looked up by name.
 */
package com.lorlabex.privacy;

import static com.obterex.sdk.TestGame.await;
import static com.obterex.sdk.TestGame.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.obterex.sdk.TestGame;
import com.obterex.stub.PrivacyHandler;
import com.obterex.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KGPrivacyTest {
    private Activity activity;
    /**
     * Callback strings in arrival order; tests take them with remove(0) so each check sees the
     * next one.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = TestGame.activity();
        KGTools.init(activity);
    }

    private void init(String language) {
        // Each call re-inits the instance from getInstance with the given language and this test's
        // results list.
        KGPrivacy.getInstance().initWithConfig(config(language).toString(), results::add);
    }

    private JSONObject config(String language) {
        try {
            return new JSONObject().put("baseUrl", StubServer.get().url("")).put("gameId", "10001")
                    .put("fpid", "fp-1").put("language", language).put("pkg_channel", "googleplay");
        } catch (Exception e) {
            // JSONObject.put declares a checked JSONException, wrapped here so init, which
            // declares nothing, can call config.
            throw new IllegalStateException(e);
        }
    }

    private void send(String method, Object parameters) throws Exception {
        KGPrivacy.getInstance().sendMessageToSdk(new JSONObject().put("method", method).put("parameters", parameters).toString());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View top() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child is the most recently added window, which is the one drawn on top.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void tap(String text) {
        List<View> found = views(top(), text);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    /** Taps the link over target in the top window's message. */
    private void tapLink(String target) {
        // The first TextView whose text contains target is taken; get() fails the test if none
        // does.
        TextView message = views(top(), TextView.class).stream().filter(view -> view.getText().toString().contains(target)).findFirst().get();
        Spanned text = (Spanned) message.getText();
        int start = text.toString().indexOf(target);
        // Exactly one ClickableSpan must cover the target's range, so the click cannot land on a
        // neighbouring link.
        ClickableSpan[] spans = text.getSpans(start, start + target.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(message);
        idle();
    }

    private String loadedUrl(View window) {
        return shadowOf(views(window, WebView.class).get(0)).getLastLoadedUrl();
    }

    private String str(String name) {
        // Resources are resolved by name at run time; an unknown name gives id 0, and getString
        // then throws.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void localConsentFirstRunThenAllowedWithoutPopup() throws Exception {
        init("zh-CN");
        // With no stored consent, opening shows the first-run popup as a KGHintView.
        send("openLocalPrivacy", new JSONObject());
        assertTrue(top() instanceof KGHintView);
        assertFalse(views(top(), str("kg_privacy_policy_cn_title_new")).isEmpty());

        // The policy link opens the built-in policy URL in a privacy web view over the popup;
        // closing it returns to the popup.
        tapLink(Constant.PRIVACY_POLICY);
        assertTrue(top() instanceof KGPrivacyWebView);
        assertEquals(Constant.PRIVACY_POLICY_URL, loadedUrl(top()));
        ((KGPrivacyWebView) top()).closeCurrentWindow();

        // Refusing first shows a tip; cancel returns to the policy, and only refuse followed by ok
        // reports disagree.
        tap(str("kg_privacy_policy_cn_refuse"));
        assertFalse(views(top(), str("kg_privacy_policy_cn_tip")).isEmpty());
        tap(str("kg_privacy_policy_cn_cancel"));
        assertFalse(views(top(), str("kg_privacy_policy_cn_title_new")).isEmpty());
        tap(str("kg_privacy_policy_cn_refuse"));
        tap(str("kg_privacy_policy_cn_ok"));
        assertEquals("{\"code\":-1,\"message\":\"disagree!\"}", results.remove(0));
        // After a refusal the agreed version still reads as the default -1.
        assertEquals(-1, SPUtil.getLong(activity, Constant.LAST_PRIVACY_VERSION_SP, -1));

        // The consent popup is still on top after the refusal, so agreeing works from the same
        // screen and stores version 1.
        tap(str("kg_privacy_policy_cn_agree"));
        assertEquals("{\"code\":0,\"message\":\"allowed!\"}", results.remove(0));
        assertEquals(1, SPUtil.getLong(activity, Constant.LAST_PRIVACY_VERSION_SP, -1));
        assertTrue(!(top() instanceof KGHintView));

        View before = top();
        // Once version 1 is agreed, opening again reports allowed at once and adds no window.
        send("openLocalPrivacy", new JSONObject());
        assertEquals("{\"code\":0,\"message\":\"allowed!\"}", results.remove(0));
        assertEquals(before, top());
    }

    @Test
    public void raisedCnVersionShowsTheUpdatePopupAfterRefresh() throws Exception {
        init("zh-TW");
        // agreed to version 1 on an earlier run
        SPUtil.putSync(activity, Constant.LAST_PRIVACY_VERSION_SP, 1);
        SPUtil.putSync(activity, Constant.LAST_AGREE_TIMESTAMP_SP, 1000);
        // The stub now serves a higher cn version for this game and language, which updatePrivacy
        // fetches.
        PrivacyHandler.raiseVersion("cn", "10001", "zh-TW");

        send("updatePrivacy", new JSONObject());
        // The refreshed config is stored under PRIVACY_CONFIG_SP, so its appearance marks the
        // refresh as done.
        await(() -> !SPUtil.getStr(activity, Constant.PRIVACY_CONFIG_SP).isEmpty());

        send("openLocalPrivacy", new JSONObject());
        assertFalse(views(top(), str("kg_privacy_policy_update_cn_title_new")).isEmpty());
        tapLink("《隐私条款》");
        // With a fetched config, links point at the server's document page with game id, language
        // and key instead of the built-in URL.
        assertTrue(loadedUrl(top()).contains("/privacy/document?game_id=10001&lang=zh-TW&key=PRIVACY_POLICY"));
        ((KGPrivacyWebView) top()).closeCurrentWindow();

        tap(str("kg_privacy_policy_cn_agree"));
        assertEquals("{\"code\":0,\"message\":\"allowed!\"}", results.remove(0));
        // Agreeing stores the raised version, 2.
        assertEquals(2, SPUtil.getLong(activity, Constant.LAST_PRIVACY_VERSION_SP, -1));
    }

    @Test
    public void globalConsentAgreeThenUnchangedThenRefuse() throws Exception {
        init("ja");
        // The global popup takes its config as parameters and its buttons appear only after the
        // server answers, so Agree is awaited rather than expected at once.
        send("openGlobalPrivacy", config("ja"));
        await(() -> !views(top(), "Agree").isEmpty());
        tap("Agree");
        assertEquals("{\"code\":0,\"message\":\"agree privacy\"}", results.remove(0));
        // Global consent is kept under its own key, here version 1.
        assertEquals(1, SPUtil.getLong(activity, Constant.GLOBAL_PRIVACY_VERSION_SP, 0));

        send("openGlobalPrivacy", config("ja"));
        await(() -> !results.isEmpty());
        // With the same version already agreed, the popup is skipped and code 1 is reported.
        assertEquals("{\"code\":1,\"message\":\"already allowed!\"}", results.remove(0));

        PrivacyHandler.raiseVersion("global", "10001", "ja");
        send("openGlobalPrivacy", config("ja"));
        await(() -> !views(top(), "Disagree").isEmpty());
        // Disagree first asks for confirmation: Back returns, and only Disagree then Leave reports
        // -1, leaving the stored version at 1.
        tap("Disagree");
        tap("Back");
        tap("Disagree");
        tap("Leave");
        assertEquals("{\"code\":-1,\"message\":\"disagree!\"}", results.remove(0));
        assertEquals(1, SPUtil.getLong(activity, Constant.GLOBAL_PRIVACY_VERSION_SP, 0));
    }

    @Test
    public void globalConsentWithMissingParametersOrUnknownGameReports2() throws Exception {
        init("en");
        // Code 2 covers both an empty parameter object and a game id the server does not know.
        send("openGlobalPrivacy", new JSONObject());
        await(() -> !results.isEmpty());
        assertEquals(2, new JSONObject(results.remove(0)).getInt("code"));

        send("openGlobalPrivacy", config("en").put("gameId", "99999"));
        await(() -> !results.isEmpty());
        assertEquals(2, new JSONObject(results.remove(0)).getInt("code"));
    }

    @Test
    public void documentOpensInPrivacyWebView() throws Exception {
        init("en");
        // The document key is sent with init's game id and language to the stub's document path.
        send("openPrivacyDocument", new JSONObject().put("key", Constant.TERMS_OF_USE));
        assertTrue(top() instanceof KGPrivacyWebView);
        assertEquals(StubServer.get().url("/privacy/document?game_id=10001&lang=en&key=TERMS_OF_USE"), loadedUrl(top()));
    }
}
