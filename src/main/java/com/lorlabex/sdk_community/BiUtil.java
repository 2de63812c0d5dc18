package com.lorlabex.sdk_community;

import com.lorlabex.tools.KGLog;

/**
 * BI events of the community page.
 */
final class BiUtil {
    private BiUtil() {}

    /** stage: "webview_start", "webview_end" or "failed". */
    static void loadWebView(String stage) {
        KGLog.i(KGCommunity._TAG, "[BiUtil|loadWebView] community_webview ", stage);
    }
}
