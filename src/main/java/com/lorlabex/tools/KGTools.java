package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.obterex.sdk.utils.DeviceUtils;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The activity the SDK's views show on, and small shared helpers. */
public class KGTools {

    private static Activity activity;
    public static String pkgName;
    private static final Map<String, Object> properties = new ConcurrentHashMap<>();

    public static void init(Activity act) {
        if (act != null) {
            activity = act;
            pkgName = act.getPackageName();
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getAppContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    public static void setLang(String lang) {
        if (lang != null) {
            properties.put("lang", lang);
        }
    }

    public static Object getProperties(String key) {
        return properties.get(key);
    }

    public static void putProperties(String key, Object value) {
        properties.put(key, value);
    }

    public static Object removeProperties(String key) {
        return properties.remove(key);
    }

    public static ViewGroup getActivityContentView(Activity act) {
        return act.findViewById(android.R.id.content);
    }

    /** Removes the web view from parent and destroys it; returns null, the field's new value. */
    public static <T extends WebView> T destroyWebView(ViewGroup parent, T webView) {
        if (webView != null) {
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
        return null;
    }

    /** After a view closes: hides the soft keyboard it may have left open and frees memory. */
    public static void resetAndRecycle(Activity act) {
        if (act != null) {
            View focus = act.getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
        System.gc();
    }

    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    KGLog.w("KGTools", "close failed", e);
                }
            }
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        return DeviceUtils.md5(String.valueOf(text));
    }

    /** Shows a window over the game's content. */
    public static void showKGView(View view) {
        showKGView(getActivity(), view);
    }

    /** Shows a window over the content of the activity, filling it; null shows nothing. */
    public static void showKGView(Activity activity, View view) {
        if (view == null || activity == null) return;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
