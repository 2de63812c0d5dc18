/*
 * Keeps the community module's config and callback in one shared instance and opens the community
 * page from the game's JSON messages. initWithConfig parses into a fresh KGConfig and swaps it in
 * only when parsing succeeds, then points KGApi at the new server. sendMessageToSdk posts the
 * page's creation to the UI thread, and the page reports back through getCallback with payloads
 * from buildCallbackJson.
 */
package com.lorlabex.sdk_community;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import org.json.JSONObject;

/**
 * Entry of the community module. The game calls initWithConfig with its config
 * ({"baseUrl": the community server, "cutoutWidth": the screen cutout's width in px}) and its
 * callback, then sendMessageToSdk('{"method":"openUrl","parameters":{"url":...}}') to open the
 * community page in portrait. The game hears the page's events through the callback.
 */
public final class KGCommunity {
    public static final String _TAG = "[sdk-log-community]";
    public static final String GROUP_VIEW_ID = KGCommunity.class.getName();
    private static KGCommunity INSTANCE;
    /**
     * Starts as an empty config (baseUrl "", cutoutWidth 0), so getConfig never returns null
     * before init.
     */
    private KGConfig mConfig = new KGConfig();
    private OnCommunityCallback mCallback;

    public static KGCommunity getInstance() {
        return INSTANCE == null ? INSTANCE = new KGCommunity() : INSTANCE;
    }

    public static KGCommunity Instance() {
        return getInstance();
    }

    private KGCommunity() {}

    public void initWithConfig(String config, OnCommunityCallback callback) {
        KGLog.i(_TAG, "[KGCommunity|initWithConfig]==> config: ", config);
        // The callback is kept even when the config below fails to parse.
        mCallback = callback;
        try {
            JSONObject json = new JSONObject(config);
            KGConfig newConfig = new KGConfig();
            // getString throws when baseUrl is missing, which leaves the previous config and
            // KGApi's server untouched.
            String baseUrl = json.getString("baseUrl").trim();
            // Only one trailing slash is dropped: "host/" becomes "host", so paths such as
            // "/community/upload_image" join without a double slash.
            if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            newConfig.baseUrl = baseUrl;
            newConfig.cutoutWidth = json.optInt("cutoutWidth", 0);
            mConfig = newConfig;
            // Must follow the assignment to mConfig, since initApi reads the server through
            // getConfig().
            KGApi.initApi();
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGCommunity|initWithConfig]==> KGCommunity init failed", e);
        }
    }

    public void sendMessageToSdk(String message) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(message);
        String method = jsonObject.optString("method");
        JSONObject parameters = jsonObject.optJSONObject("parameters");
        // Anything other than openUrl with parameters is only logged; an openUrl without a url
        // opens the page with an empty string.
        if ("openUrl".equals(method) && parameters != null) {
            String url = parameters.optString("url");
            ThreadUtil.runOnUI(() -> KGTools.showKGView(new KGH5ViewPortraitImpl(KGTools.getActivity(), url)));
        } else {
            KGLog.w(_TAG, "[KGCommunity|sendMessageToSdk]==> unknown message: ", jsonObject);
        }
    }

    public KGConfig getConfig() {
        return mConfig;
    }

    /** The game's callback; before initWithConfig the events are only logged. */
    public OnCommunityCallback getCallback() {
        // Falls back to a lambda that logs the event as a warning, so callers can invoke the
        // result without a null check.
        return mCallback != null ? mCallback : json -> KGLog.w(_TAG, "[KGCommunity]==> no callback for ", json);
    }

    /**
     * A null msg or data removes that key instead of failing, and any JSONException is swallowed,
     * so the result is never null but may lack keys.
     */
    public static JSONObject buildCallbackJson(int code, String type, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("type", type);
            json.put("message", msg);
            json.put("data", data);
        } catch (Exception ignored) {
        }
        return json;
    }
}
