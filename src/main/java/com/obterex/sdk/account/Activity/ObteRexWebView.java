/*
 * Opens a full-screen activity with a web view on the given URL and lets the page report one
 * result through three JavaScript methods; the back button counts as a cancel. Every path goes
 * through answer, which runs on the UI thread, delivers at most one result to the helper's
 * callback and then finishes the activity. The type extra decides which callback method a back
 * press calls.
 */
package com.obterex.sdk.account.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obterex.sdk.account.ObterexLorlaBexHelper;
import com.obterex.sdk.utils.ContextUtils;

/**
 * The LorlaBex account pages (login, auth, verify) in a web view; the page answers through its
 * JavaScript interface "ObteRexWebView" (loginCallback / authCallback / verifyCallback), which
 * reaches ObterexLorlaBexHelper.getInstance().lorlaBexAccountCallback (code -1 when it is closed).
 */
public class ObteRexWebView extends Activity {
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_URL = "url";

    private String type;
    /**
     * Set on the first answer, after which later calls from the page or the back button are
     * dropped. It is only read and written on the UI thread, through runOnUiThread.
     */
    private boolean answered;

    /** type: login, auth or verify. */
    public static void showWindow(String type, String url) {
        // Starts from the current activity held by ContextUtils, which must be non-null when this
        // is called.
        Activity activity = ContextUtils.getCurrentActivity();
        activity.startActivity(new Intent(activity, ObteRexWebView.class).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra(EXTRA_TYPE);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The page's script reaches Page's methods under this name. Only the methods marked
        // @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(new Page(), "ObteRexWebView");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the activity closes only through answer's finish, after the
        // cancel result is sent.
        answer(new Runnable() {
            @Override
            public void run() {
                ObterexLorlaBexHelper.LorlaBexAccountCallback callback = ObterexLorlaBexHelper.getInstance().lorlaBexAccountCallback;
                if ("login".equals(type)) {
                    callback.loginCallback(-1, null, null, null, null, null);
                } else if ("auth".equals(type)) {
                    callback.authCallback(-1, null, null, null, null);
                } else {
                    callback.verifyCallback(-1, null, null, null, null, null);
                }
            }
        });
    }

    /** Hands the page's one answer on, on the main thread, and closes the page. */
    private void answer(final Runnable callback) {
        // The page's interface methods run on a WebView background thread. Posting to the UI
        // thread keeps answered and the callback on a single thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!answered) {
                    answered = true;
                    callback.run();
                    // finish comes after the callback, so the callback runs while the activity
                    // still exists.
                    finish();
                }
            }
        });
    }

    /** What the page calls when the user has logged in, bound (auth) or verified, or cancelled. */
    public class Page {
        @JavascriptInterface
        public void loginCallback(final int code, final String fpid, final String uid, final String session_key, final String display_name, final String show_level) {
            answer(new Runnable() {
                @Override
                public void run() {
                    ObterexLorlaBexHelper.getInstance().lorlaBexAccountCallback.loginCallback(code, fpid, uid, session_key, display_name, show_level);
                }
            });
        }

        @JavascriptInterface
        public void authCallback(final int code, final String uid, final String session_key, final String display_name, final String show_level) {
            answer(new Runnable() {
                @Override
                public void run() {
                    ObterexLorlaBexHelper.getInstance().lorlaBexAccountCallback.authCallback(code, uid, session_key, display_name, show_level);
                }
            });
        }

        @JavascriptInterface
        public void verifyCallback(final int code, final String uid, final String session_key, final String display_name, final String show_level, final String guid) {
            answer(new Runnable() {
                @Override
                public void run() {
                    ObterexLorlaBexHelper.getInstance().lorlaBexAccountCallback.verifyCallback(code, uid, session_key, display_name, show_level, guid);
                }
            });
        }
    }
}
