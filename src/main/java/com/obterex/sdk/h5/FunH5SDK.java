package com.obterex.sdk.h5;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.widget.fun_view.FunWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes the web views of the H5 pages. A page's script calls the app through
 * {@code window.FunH5.call(method, jsonObjectText)}, which reaches the client's onJavaScriptCall on
 * the UI thread.
 */
public final class FunH5SDK {
    public static final String JS_OBJECT = "FunH5";
    private static final FunH5SDK sInstance = new FunH5SDK();

    private FunH5SDK() {}

    public static FunH5SDK getInstance() {
        return sInstance;
    }

    /** A web view on the game's activity (or the application when there is none). */
    public FunWebView create() {
        return new FunWebView(FunSdk.getActivity() != null ? FunSdk.getActivity() : FunSdk.getAppContext());
    }

    public void setWebViewClient(FunWebView webView, FunWebViewClient client) {
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(new JsBridge(client), JS_OBJECT);
    }

    public abstract static class FunWebViewClient extends WebViewClient {
        public abstract void onJavaScriptCall(String method, Map<String, String> data);
    }

    /** The object a page's script sees as window.FunH5. */
    public static final class JsBridge {
        private final FunWebViewClient client;

        JsBridge(FunWebViewClient client) {
            this.client = client;
        }

        @JavascriptInterface
        public void call(String method, String json) {
            Map<String, String> data = new HashMap<>();
            JSONObject obj = FunJson.toJObject(json);
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, obj.optString(key));
            }
            new Handler(Looper.getMainLooper()).post(() -> client.onJavaScriptCall(method, data));
        }
    }
}
