package com.obterex.sdk.notice;

import java.util.Map;

/**
 * What the notice page (FPH5View) tells its opener: a call from the page's script, and its close.
 */
public interface FPCmsCallback {
    void onJavaScriptCallback(String method, Map<String, String> data);

    void onClosed();
}
