package com.obterex.sdk.notice;

import org.json.JSONObject;

/**
 * The result of FPCmsSDK.openNotice.
 */
public interface FPNoticeCallback {
    void onError(int code, String message);

    /** A call of the page's script: {"method", "data"}. */
    void onResult(JSONObject result);

    /** The notice was closed. */
    void onCancel(int code, String message);

    void onForbidden(int code, String message);
}
