/*
 * Holds one CMS state for the game. initWithConfig builds or resets a KGCMSConfig from the game's
 * JSON, drops the old preloaded views and sends the init request. That request's answer fills the
 * activity and gift maps, base URLs, tabs and popup queue, then builds preloaded views.
 * sendMessageToSdk moves to the UI thread and dispatches by method name to window openers or
 * config setters, and the windows read mConfig and mPreloadViews back through getInstance. Each
 * request answer, success or failure, reaches the stored OnCMSCallback through callback.
 */
package com.lorlabex.cms;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Entry point of the CMS: initWithConfig asks the CMS server for the game's activities, gifts,
 * tabs and popups; sendMessageToSdk opens its windows and takes the game's values. Results reach
 * the game through its OnCMSCallback.
 */
public final class KGCMS {
    public static final String _TAG = "[sdk-log-cms]";
    public static final String GAME_NAME = com.lorlabex.cms.resource.BuildConfig.GAME_NAME;
    /**
     * Created lazily by getInstance and kept for the process, so a second initWithConfig reuses it
     * and its PreloadViews.
     */
    private static KGCMS INSTANCE;
    private KGCMSConfig mConfig;
    private OnCMSCallback mCallback;
    /**
     * Final and shared with the windows through getPreloadViews, so it is cleared in place instead
     * of being replaced.
     */
    private final PreloadViews mPreloadViews = new PreloadViews();

    public static KGCMS getInstance() {
        return INSTANCE == null ? INSTANCE = new KGCMS() : INSTANCE;
    }

    private KGCMS() {
    }

    /**
     * config: {"baseUrl","gameId","serverId","lang","uid","fpid","pkgChannel","gameToken",
     * "userName","anniToken","cityLevel"}.
     */
    public void initWithConfig(String config, OnCMSCallback callback) {
        KGLog.i(_TAG, "[KGCMS|initWithConfig]==> config: ", config);
        mCallback = callback;
        // The config object is created once and reset afterwards. An init request still in flight
        // keeps its captured reference, and requestInit compares that reference with mConfig, so
        // its answer is still dropped only through the identity check.
        if (mConfig == null) mConfig = new KGCMSConfig(BuildConfig.MODULE_VERSION);
        else mConfig.reset();
        // Views preloaded for the previous config would point at its pages, so they and the popup
        // queue are emptied before the new init answer refills them.
        mPreloadViews.clear();

        JSONObject json = JsonUtil.buildJSONObject(config);
        String baseUrl = json.optString("baseUrl").trim();
        // Only one trailing slash is removed, e.g. "abc/" becomes "abc" but "abc//" becomes
        // "abc/". This lets paths be appended with their own leading slash.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        mConfig.cmsBaseUrl = baseUrl;
        mConfig.setGameId(json.optString("gameId"));
        // The same parser serves the setUserInfo message, so only keys present in the JSON
        // overwrite the config; absent keys keep their earlier value.
        setUserInfo(json);
        requestInit("init");
    }

    private void setUserInfo(JSONObject json) {
        if (json.has("serverId")) mConfig.setServerId(json.optString("serverId"));
        if (json.has("lang")) mConfig.setLang(json.optString("lang"));
        if (json.has("uid")) mConfig.setGameUid(json.optString("uid"));
        if (json.has("fpid")) mConfig.setFpid(json.optString("fpid"));
        if (json.has("pkgChannel")) mConfig.setPkgChannel(json.optString("pkgChannel"));
        if (json.has("gameToken")) mConfig.setGameToken(json.optString("gameToken"));
        if (json.has("userName")) mConfig.setGameUserName(json.optString("userName"));
        if (json.has("anniToken")) mConfig.setAnniToken(json.optString("anniToken"));
        if (json.has("cityLevel")) mConfig.setCityLevel(json.optString("cityLevel"));
    }

    /**
     * {"method":..., "parameters":{...}}: openBrowserView {window_id, url, query, from,
     * bi_track_key, targetKey}; showPopWebView; setGoldCount {goldCount}; setUserInfo (the keys
     * of initWithConfig); setAppStoreIapList / setDefaultIapList {iapList}.
     */
    public void sendMessageToSdk(final JSONObject json) {
        KGLog.i(_TAG, "[KGCMS|sendMessageToSdk]==> ", json);
        // All work runs on the UI thread because the branches create and show views, and the init
        // check happens there too.
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mConfig == null) {
                    KGLog.w(_TAG, "[KGCMS|sendMessageToSdk]==> not initialized");
                    return;
                }
                String method = json.optString("method");
                JSONObject parameters = json.optJSONObject("parameters");
                // A missing "parameters" object becomes an empty one, so each branch can call
                // optString without a null check.
                if (parameters == null) parameters = new JSONObject();
                if ("openBrowserView".equals(method)) {
                    openBrowserView(parameters);
                } else if ("showPopWebView".equals(method)) {
                    // This branch ignores the parameters and shows the next queued popup.
                    showPopWebView(KGTools.getActivity());
                } else if ("setGoldCount".equals(method)) {
                    mConfig.setGoldCount(parameters.optString("goldCount"));
                } else if ("setUserInfo".equals(method)) {
                    setUserInfo(parameters);
                } else if ("setAppStoreIapList".equals(method)) {
                    mConfig.appStoreIapList = parameters.optString("iapList");
                } else if ("setDefaultIapList".equals(method)) {
                    mConfig.defaultIapList = parameters.optString("iapList");
                } else {
                    KGLog.w(_TAG, "[KGCMS|sendMessageToSdk]==> unknown method: " + method);
                }
            }
        });
    }

    public KGCMSConfig getConfig() {
        return mConfig;
    }

    public OnCMSCallback getKGCMSCallback() {
        return mCallback;
    }

    public PreloadViews getPreloadViews() {
        return mPreloadViews;
    }

    /** Shows the next queued popup (the preloaded one first) unless a popup is open. */
    public void showPopWebView(Activity act) {
        // At most one popup is open at a time; a call while one is shown does nothing and leaves
        // the queue as it is.
        if (act == null || KGWindowManager.getNativeWindow(KGPopWebView.class) != null) return;
        KGPopWebView view = mPreloadViews.mPopWebView;
        // The field is cleared before showing so the same instance is never handed out twice.
        mPreloadViews.mPopWebView = null;
        if (view == null) {
            String popWinId = mPreloadViews.popViewIds.poll();
            // An empty queue with nothing preloaded ends here with no window.
            if (popWinId == null) return;
            view = newPopWebView(act, popWinId);
        }
        KGTools.showKGView(act, view);
        // The next popup is built right after showing one. With queue [a,b,c], init preloads a and
        // leaves [b,c]; the first call shows a and preloads b ([c]); the second shows b and
        // preloads c ([]); the third shows c; the fourth returns at the empty poll.
        if (mConfig.isPreloadCms && mPreloadViews.hasPopViewIds()) {
            mPreloadViews.mPopWebView = newPopWebView(act, mPreloadViews.popViewIds.poll());
        }
    }

    private KGPopWebView newPopWebView(Activity act, String popWinId) {
        KGPopWebView view = KGPopWebView.getPopWebView(act, popWinId);
        // KGPopWebView closes popups by this identifier, the GOG variant included.
        view.setWindowIdentifier(KGPopWebView.class.getName());
        return view;
    }

    /** Asks the server again for the activities, after an activity window closed. */
    public void initCmsActivity() {
        requestInit("initCmsActivity");
    }

    /** Asks the server again for the personalized gifts, after their window closed. */
    public void initPersonalizedGiftPackage() {
        requestInit("initPersonalizedGiftPackage");
    }

    private void openBrowserView(JSONObject parameters) {
        Activity act = KGTools.getActivity();
        String windowId = parameters.optString("window_id");
        // Returns when there is no activity, no window id, or a window with that identifier is
        // already open, so a window id is never shown twice at once.
        if (act == null || TextUtils.isEmpty(windowId) || KGWindowManager.getNativeWindow(windowId) != null) return;
        // For these two windows the whole parameter object is stored under the window id with
        // KGTools.putProperties.
        if ("droprate".equals(windowId) || "cms_lottery".equals(windowId)) {
            KGTools.putProperties(windowId, parameters);
        }

        KGBrowserView view = null;
        // The preloaded activity and anniversary views are not taken out of PreloadViews, so every
        // later open of these windows shows that same instance.
        if ("cms_activity".equals(windowId)) view = mPreloadViews.mActivityView;
        else if ("cms_anniversary".equals(windowId)) view = mPreloadViews.mAnniversaryView;
        if (view == null) {
            String url = browserUrl(windowId, parameters.optString("url"));
            if (TextUtils.isEmpty(url)) {
                KGLog.w(_TAG, "[KGCMS|openBrowserView]==> no page for window: " + windowId);
                return;
            }
            view = newBrowserView(act, url, windowId);
        }
        // "from" defaults to "game" when the message has none.
        view.setEventFrom(parameters.optString("from", "game"));
        String query = parameters.optString("query");
        // A non-empty query is passed to the view's refresh before it is shown, including on a
        // reused preloaded view.
        if (!TextUtils.isEmpty(query)) view.refresh(query);
        KGTools.showKGView(act, view);
    }

    private String browserUrl(String windowId, String url) {
        // Resolution order: an activity entry, then a personal gift entry, then the anniversary or
        // reservoir base URL, and only then the URL the game sent. For "cms_anniversary" with an
        // empty anniversaryBaseUrl, the game's URL is discarded and null is returned.
        KGCmsInfo info = mConfig.activityInfos.get(windowId);
        if (info == null) info = mConfig.personalGiftInfos.get(windowId);
        if (info != null) url = info.url;
        else if ("cms_anniversary".equals(windowId)) url = mConfig.anniversaryBaseUrl;
        else if ("cms_reservoir".equals(windowId)) url = mConfig.reservoirBaseUrl;
        // An empty result becomes null, which openBrowserView treats as "no page"; otherwise the
        // URL goes through the config's buildUrl.
        return TextUtils.isEmpty(url) ? null : mConfig.buildUrl(url, null);
    }

    private KGBrowserView newBrowserView(Activity act, String url, String windowId) {
        // The anniversary window is told apart by "anniversary" in the view (no back button).
        KGBrowserView view = new KGBrowserView(act, url, "cms_anniversary".equals(windowId) ? "anniversary" : windowId);
        // The window id is the identifier that openBrowserView looks up with getNativeWindow to
        // refuse a second copy.
        view.setWindowIdentifier(windowId);
        return view;
    }

    private void requestInit(final String type) {
        // The config is captured when the request starts so the answer can be matched against the
        // config current when it arrives.
        final KGCMSConfig config = mConfig;
        new KGRequest().url(config.getInitCmsUrl()).callback(new Callback() {
            @Override
            public void onResponse(KGResponse resp) {
                JSONObject json = resp.toJSONObject();
                JSONObject data = json.optJSONObject("data");
                // An answer is rejected and reported as InitFailed when initWithConfig has
                // replaced the config meanwhile, when errCode is absent (read as -1) or non-zero,
                // or when "data" is missing.
                if (config != mConfig || json.optInt("errCode", -1) != 0 || data == null) {
                    onError(resp);
                    return;
                }
                // The type chooses which maps are rebuilt: "init" rebuilds both, "initCmsActivity"
                // only activities, and "initPersonalizedGiftPackage" only personal gifts.
                if (!"initPersonalizedGiftPackage".equals(type)) {
                    putInfos(config.activityInfos, data.optJSONArray("activities"));
                }
                if (!"initCmsActivity".equals(type)) {
                    putInfos(config.personalGiftInfos, data.optJSONArray("personal_gifts"));
                }
                // Base URLs, tabs, the popup queue and preloading are set up only on the first
                // init answer.
                if ("init".equals(type)) {
                    parseInit(data);
                    preload();
                }
                // the red dot and the gift bag follow each answer (a share done clears the dot)
                config.hasShareRedDot = data.optBoolean("hasShareRedDot");
                config.isExistGiftBag = data.optBoolean("isExistGiftBag");
                JSONObject result = JsonUtil.putType(type);
                JsonUtil.put(result, "activities", new JSONArray(config.activityInfos.keySet()));
                JsonUtil.put(result, "personalGifts", new JSONArray(config.personalGiftInfos.keySet()));
                JsonUtil.put(result, "hasShareRedDot", config.hasShareRedDot);
                JsonUtil.put(result, "isExistGiftBag", config.isExistGiftBag);
                // Counts queued ids plus the preloaded popup, e.g. two ids in the queue and one
                // preloaded view give 3.
                JsonUtil.put(result, "popups", mPreloadViews.popViewIds.size() + (mPreloadViews.hasPopWebView() ? 1 : 0));
                callback(KGCMSError.None, result);
            }

            @Override
            public void onError(KGResponse resp) {
                KGLog.w(_TAG, "[KGCMS|requestInit]==> " + type + " failed: " + resp);
                // Failures carry only the type, so the game can tell which request failed.
                callback(KGCMSError.InitFailed, JsonUtil.putType(type));
            }
        }).start();
    }

    /**
     * Fills the config from the first init answer. Missing arrays add nothing, and list entries
     * are appended in answer order.
     */
    private void parseInit(JSONObject data) {
        KGCMSConfig config = mConfig;
        config.activityBaseUrl = data.optString("activityBaseUrl");
        config.anniversaryBaseUrl = data.optString("anniversaryBaseUrl");
        config.reservoirBaseUrl = data.optString("reservoirBaseUrl");
        config.reservoirSecret = data.optString("reservoirSecret");
        // maskCancelSeconds keeps its current value when the answer has none, while the three
        // preload flags default to true.
        config.maskCancelSeconds = data.optLong("maskCancelSeconds", config.maskCancelSeconds);
        config.isPreloadCms = data.optBoolean("isPreloadCms", true);
        config.isPreloadActivity = data.optBoolean("isPreloadActivity", true);
        config.isPreloadPrg = data.optBoolean("isPreloadPrg", true);
        config.trackKey = data.optString("trackKey");
        config.windowBg = data.optString("windowBg");
        JSONArray channels = data.optJSONArray("supportPayChannel");
        for (int i = 0; channels != null && i < channels.length(); i++) config.supportPayChannel.add(channels.optString(i));
        JSONArray tabs = data.optJSONArray("tabs");
        for (int i = 0; tabs != null && i < tabs.length(); i++) config.getTabInfos().add(new TabInfo(tabs.optJSONObject(i)));
        JSONArray popups = data.optJSONArray("popups");
        // Popup ids are queued in answer order; showPopWebView and preload take them from the
        // front.
        for (int i = 0; popups != null && i < popups.length(); i++) mPreloadViews.popViewIds.add(popups.optString(i));
    }

    private static void putInfos(Map<String, KGCmsInfo> infos, JSONArray array) {
        // The map is emptied first, so a missing array leaves it empty. Entries are keyed by
        // window_id, and a later entry with the same id replaces an earlier one.
        infos.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            KGCmsInfo info = new KGCmsInfo(array.optJSONObject(i));
            infos.put(info.windowId, info);
        }
    }

    /** Starts loading the activity, anniversary and first popup pages before the game opens them. */
    private void preload() {
        Activity act = KGTools.getActivity();
        if (act == null) return;
        // The activity view is built only when the answer lists "cms_activity", and the
        // anniversary view only when its base URL is set. Without an activity, nothing is
        // preloaded and windows are built when opened.
        if (mConfig.isPreloadActivity && mConfig.activityInfos.containsKey("cms_activity")) {
            mPreloadViews.mActivityView = newBrowserView(act, browserUrl("cms_activity", null), "cms_activity");
        }
        if (mConfig.isPreloadCms && !TextUtils.isEmpty(mConfig.anniversaryBaseUrl)) {
            mPreloadViews.mAnniversaryView = newBrowserView(act, browserUrl("cms_anniversary", null), "cms_anniversary");
        }
        // Polling here moves the first popup id out of the queue into mPopWebView, which is why
        // the popup count in requestInit adds one for it.
        if (mConfig.isPreloadCms && mPreloadViews.hasPopViewIds()) {
            mPreloadViews.mPopWebView = newPopWebView(act, mPreloadViews.popViewIds.poll());
        }
    }

    private void callback(KGCMSError error, JSONObject data) {
        // Without a registered callback, results are dropped.
        if (mCallback != null) mCallback.onCMSCallback(error.toJSONObj(data));
    }
}
