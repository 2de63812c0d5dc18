/*
 * Turns the game's JSON messages into calls on the CN and global privacy flows and the document
 * viewer, and turns codes and messages back into the callback's JSON string. initWithConfig has to
 * come first: it sets mConfig, which ApiManager reads for its requests, and the callback.
 * sendMessageToSdk parses on the calling thread but dispatches on the UI thread, so each handler
 * may build and show views.
 */
package com.lorlabex.privacy;

import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import org.json.JSONObject;

/**
 * Single entry point of the privacy module. The game calls initWithConfig once with its callback,
 * then sendMessageToSdk({"method":...,"parameters":{...}}):
 * openLocalPrivacy (CN consent), updatePrivacy (refresh the cached CN config),
 * openGlobalPrivacy {gameId, baseUrl, fpid, language, pkg_channel} (global consent) and
 * openPrivacyDocument {key} (a document named by a key of Constant). Every result reaches the
 * callback as {"code":...,"message":...}.
 */
public final class KGPrivacy {
    public static final String _TAG = "[sdk-log-privacy]";
    private static KGPrivacy INSTANCE;
    public KGConfig mConfig;
    private PrivacyCallback mCallback;

    public static KGPrivacy getInstance() {
        // Created on the first call and returned on every later one, so mConfig and mCallback are
        // shared by all callers.
        return INSTANCE == null ? INSTANCE = new KGPrivacy() : INSTANCE;
    }

    private KGPrivacy() {
        KGLog.i(_TAG, "[KGPrivacy]==> module_version: ", BuildConfig.MODULE_VERSION);
    }

    /**
     * config: {"baseUrl","gameId","fpid","language","pkg_channel"}, the privacy server and the game.
     */
    public void initWithConfig(String config, PrivacyCallback callback) {
        KGLog.i(_TAG, "[KGPrivacy|initWithConfig]==> config: ", config);
        JSONObject json = JsonUtil.buildJSONObject(config);
        // buildJSONObject gives an empty object for null or bad text, and optString answers "" for
        // a missing key, so a malformed config gives a KGConfig of empty strings instead of an
        // exception.
        mConfig = new KGConfig(json.optString("baseUrl"), json.optString("gameId"), json.optString("fpid"), json.optString("language"));
        mConfig.setPkgChannel(json.optString("pkg_channel"));
        mCallback = callback;
    }

    public void sendMessageToSdk(String message) {
        KGLog.i(_TAG, "[KGPrivacy|sendMessageToSdk]==> ", message);
        JSONObject json = JsonUtil.buildJSONObject(message);
        String method = json.optString("method");
        JSONObject parameters = json.optJSONObject("parameters");
        // Missing parameters become an empty object, so each branch can use optString without a
        // null check; e.g. {"method":"updatePrivacy"} passes version "".
        JSONObject params = parameters == null ? new JSONObject() : parameters;
        // Dispatch runs on the UI thread because openPrivacyDocument creates a view; an unknown
        // method does nothing, and any exception is only logged, never reported to the game's
        // callback.
        ThreadUtil.runOnUI(() -> {
            try {
                if ("openLocalPrivacy".equals(method)) {
                    KGCNPrivacyInternal.INSTANCE.openLocalPrivacy(mCallback);
                } else if ("updatePrivacy".equals(method)) {
                    KGCNPrivacyInternal.INSTANCE.updatePrivacy(params.optString("version"));
                } else if ("openGlobalPrivacy".equals(method)) {
                    // The whole parameters object is handed on as a string, so the global flow
                    // reads gameId, baseUrl, fpid, language and pkg_channel from it.
                    KGGlobalPrivacyInternal.INSTANCE.openGlobalPrivacy(params.toString());
                } else if ("openPrivacyDocument".equals(method)) {
                    // The document URL is built from mConfig, so before initWithConfig this
                    // throws, and the catch below logs it.
                    KGTools.showKGView(new KGPrivacyWebView(KGTools.getActivity(), ApiManager.getDocumentUrl(params.optString("key"))));
                }
            } catch (Exception e) {
                KGLog.e(_TAG, "[KGPrivacy|sendMessageToSdk]==> " + method + " failed", e);
            }
        });
    }

    public void handlePrivacyCallback(int code, String msg) {
        JSONObject result = JsonUtil.put("code", code);
        JsonUtil.put(result, "message", msg);
        KGLog.i(_TAG, "[KGPrivacy|handlePrivacyCallback]==> ", result);
        // Without a callback the result is only logged, and only when debug logging is on.
        if (mCallback != null) mCallback.onPrivacyCallback(result.toString());
    }
}
