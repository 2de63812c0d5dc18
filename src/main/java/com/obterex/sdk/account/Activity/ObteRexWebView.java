package com.obterex.sdk.account.Activity;

/**
 * The LorlaBex account pages (login, auth, verify) in a web view; the page answers through
 * ObterexLorlaBexHelper.getInstance().lorlaBexAccountCallback (code -1 when it is closed).
 */
public class ObteRexWebView {
    /** type: login, auth or verify. */
    public static void showWindow(String type, String url) {
    }
}
