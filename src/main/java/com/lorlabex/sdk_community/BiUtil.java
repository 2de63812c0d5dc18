package com.lorlabex.sdk_community;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.bi.ObterexBi;

/**
 * BI events of the community page, sent through the SDK's BI module.
 */
final class BiUtil {
    private BiUtil() {}

    /** stage: "webview_start", "webview_end" or "failed". */
    static void loadWebView(String stage) {
        try {
            ObterexBi.getInstance().traceEvent("community_webview", JsonUtil.put("stage", stage));
        } catch (Throwable e) {
            KGLog.w(KGCommunity._TAG, "[BiUtil|loadWebView] ", stage, e);
        }
    }
}
