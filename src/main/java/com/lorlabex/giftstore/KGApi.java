/*
 * Every request goes through post. post sends the shared user fields from the live config together
 * with the call's own fields, checks the answer's code, and turns its data into a typed result
 * with a Parser. Every failure reaches the caller's onError, whether it is a non-zero code, a
 * failed parse or a failed request. Only init passes a transport-error hook, which schedules a
 * retry on the live config. parseInit builds a fresh config from the init data, while
 * initTriggerPopData writes its result straight onto the live config.
 */
package com.lorlabex.giftstore;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorlabex.giftstore.data.BaseImgSource;
import com.lorlabex.giftstore.data.InitIconInfo;
import com.lorlabex.giftstore.data.PayParams;
import com.lorlabex.giftstore.data.ResourceVersion;
import com.lorlabex.giftstore.data.TabInfo;
import com.lorlabex.giftstore.data.TipsData;
import com.lorlabex.giftstore.data.TriggerInfo;
import com.lorlabex.giftstore.impl.KGConfigImpl;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store server's client. Every call is a form POST to baseUrl + "/gift_store/...", with the
 * user (user_info, the game's raw userInfo JSON), bi_track_key, city_level and platform; the
 * answer is {"code":0,"message":"ok","data":...}. Callbacks run on the main thread.
 */
public class KGApi {
    /** Attempts of init after a failed connection. */
    static final int MAX_RETRY = 3;

    public interface LoadCallback<T> {
        void onSucceed(T t);

        void onError(String message);
    }

    /**
     * Turns the answer's data value into the call's result. Any exception thrown here makes post
     * report "parse failed".
     */
    private interface Parser<T> {
        T parse(Object data) throws Exception;
    }

    private static KGConfig config() {
        return KGGiftStore.get().getConfig();
    }

    /**
     * Besides the fields listed above, every request also sends "sdk" with the build's version
     * name. Callers add their own fields to the returned body.
     */
    private static KGRequestBody body(String biTrackKey) {
        KGConfig config = config();
        return new KGRequestBody()
                .add("user_info", config.userInfo)
                .add("bi_track_key", biTrackKey)
                .add("city_level", config.cityLevel)
                .add("platform", "android")
                .add("sdk", BuildConfig.VERSION_NAME);
    }

    private static <T> void post(String path, KGRequestBody body, final Parser<T> parser, final LoadCallback<T> callback, final Runnable onTransportError) {
        new KGRequest().url(config().baseUrl + path).body(body).post().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                JSONObject json = response.toJSONObject();
                // A missing code reads as -1, so an answer without one counts as an error. The
                // error message falls back to the raw response text.
                if (json.optInt("code", -1) != 0) {
                    callback.onError(json.optString("message", response.string()));
                    return;
                }
                T result;
                try {
                    // data is whatever JSON value the answer holds, or null when it is absent.
                    // Each parser casts it to the shape it expects, so a null or a wrong shape
                    // throws and is reported as a parse failure.
                    result = parser.parse(json.opt("data"));
                } catch (Exception e) {
                    KGLog.w(KGGiftStore._TAG, "[KGApi|" + path + "]==> parse failed", e);
                    callback.onError("parse failed: " + e.getMessage());
                    return;
                }
                callback.onSucceed(result);
            }

            @Override
            public void onError(KGResponse response) {
                // The hook runs only for a negative response code, never for an error answer from
                // the server, since HTTP status codes are never negative. The caller's onError is
                // called in both cases, even when a retry is scheduled.
                if (onTransportError != null && response.code() < 0) onTransportError.run();
                callback.onError(response.toString());
            }
        }).start();
    }

    /**
     * Each element of the data array becomes one ResourceVersion, in the array's order; data that
     * is not an array fails as a parse error.
     */
    public void queryResourceVersionInfo(LoadCallback<List<ResourceVersion>> callback) {
        post("/gift_store/resource_version", body(config().getBiTrackKey()), new Parser<List<ResourceVersion>>() {
            @Override
            public List<ResourceVersion> parse(Object data) throws Exception {
                JSONArray array = (JSONArray) data;
                List<ResourceVersion> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) list.add(ResourceVersion.parse(array.getJSONObject(i)));
                return list;
            }
        }, callback, null);
    }

    /**
     * The store data, in a new config for copyDataFromConfig. A connection that fails is tried
     * again a few times (KGConfig.RetryInitRequest).
     */
    public void init(boolean isInit, String biTrackKey, final String actionType, LoadCallback<KGConfig> callback) {
        // The config that is live at call time is captured, so the retry hook can tell whether it
        // has since been replaced.
        final KGConfig live = config();
        KGRequestBody body = body(biTrackKey).add("is_init", isInit ? "1" : "0").add("action_type", actionType);
        post("/gift_store/init", body, new Parser<KGConfig>() {
            @Override
            public KGConfig parse(Object raw) throws Exception {
                // A parseable answer resets the retry count, so a later failure starts again from
                // the shortest delay.
                live.retryCount = 0;
                return parseInit((JSONObject) raw);
            }
        }, callback, new Runnable() {
            @Override
            public void run() {
                // Stops after MAX_RETRY (3) retries, and drops the retry when a newer config has
                // replaced the one this request started from.
                if (live.retryCount >= MAX_RETRY || live != config()) return;
                live.retryCount++;
                live.retryInitRequest = live.new RetryInitRequest(actionType);
                // The delay grows with each attempt: 2 s, 4 s, then 6 s for retries one to three.
                ThreadUtil.UIHandler().postDelayed(live.retryInitRequest, 2000L * live.retryCount);
            }
        });
    }

    static KGConfig parseInit(JSONObject data) throws Exception {
        KGConfig config = new KGConfigImpl();
        // server_time is required: getLong throws when it is missing, and the whole init fails as
        // a parse error. It is recorded together with the device's elapsedRealtime at parse time.
        config.setServerTime(data.getLong("server_time"), SystemClock.elapsedRealtime());
        config.pageTitle = data.optString("page_title");
        config.popup = data.optInt("popup");
        config.setDefIcon(data.optString("def_icon"));
        config.setWindowBgImg(data.optString("window_bg"));
        config.baseImgSrc = new BaseImgSource(data.optJSONObject("base_img_source"));
        JSONObject icon = data.optJSONObject("icon_info");
        // A missing icon_info leaves initIconInfo null rather than empty; a missing tips object
        // does the same for tips.
        config.initIconInfo = icon == null ? null : InitIconInfo.parse(icon);
        config.extraEnters = InitIconInfo.parseList(data.optJSONArray("additional_entrance_icon_infos"));
        JSONObject tips = data.optJSONObject("tips");
        config.tips = tips == null ? null : TipsData.parse(tips);
        config.tabInfos().addAll(TabInfo.parseList(data.optJSONArray("windows")));
        return config;
    }

    /** The trigger offers: written on the live config, and the game hears their entrances. */
    public void initTriggerPopData(String type, String triggerId, String biTrackKey, LoadCallback<Boolean> callback) {
        KGRequestBody body = body(biTrackKey).add("type", type).add("trigger_id", triggerId);
        post("/gift_store/trigger_init", body, new Parser<Boolean>() {
            @Override
            public Boolean parse(Object raw) throws Exception {
                // The parsing and the writing both happen inside the parser. So the live config
                // changes, and callbackTriggerInfo runs, before the caller's onSucceed; the result
                // is always true.
                JSONObject data = (JSONObject) raw;
                List<TriggerInfo> triggers = TriggerInfo.parseList(data.optJSONArray("triggers"));
                KGConfig config = config();
                // triggerInfos is replaced before the entrance icons are parsed, so an exception
                // while parsing them leaves the new triggers alongside the old entrances.
                config.triggerInfos = triggers;
                config.triggerEnters = InitIconInfo.parseList(data.optJSONArray("trigger_entrance_icon_infos"));
                KGGiftStore.get().callbackTriggerInfo();
                return true;
            }
        }, callback, null);
    }

    /** Whether the store data changed on the server since the last init. */
    public void initIsRefresh(LoadCallback<Boolean> callback) {
        post("/gift_store/is_refresh", body(config().getBiTrackKey()), new Parser<Boolean>() {
            @Override
            public Boolean parse(Object data) {
                // A missing is_refresh reads as false.
                return ((JSONObject) data).optBoolean("is_refresh");
            }
        }, callback, null);
    }

    public void setGiftPkgChainVisited(List<String> groupIds, LoadCallback<Object> callback) {
        // The group ids are sent as one comma-joined field: for example ["a","b"] becomes "a,b",
        // and an empty list sends "".
        KGRequestBody body = body(config().getBiTrackKey()).add("group_ids", TextUtils.join(",", groupIds));
        post("/gift_store/visited", body, new Parser<Object>() {
            @Override
            public Object parse(Object data) {
                return data;
            }
        }, callback, null);
    }

    /** Claims a free package or a task reward. */
    public void receiveFree(PayParams params, LoadCallback<Object> callback) {
        // Every claim sends all six identifiers taken from params, and the server's data is handed
        // back to the caller unchanged.
        KGRequestBody body = body(config().getBiTrackKey())
                .add("package_id", params.giftPkgInfo().packageId)
                .add("group_id", params.chainGroupId())
                .add("window_id", params.windowId())
                .add("activity_id", params.activityId())
                .add("activity_task_id", params.activity_task_id())
                .add("trigger_id", params.triggerId());
        post("/gift_store/receive_free", body, new Parser<Object>() {
            @Override
            public Object parse(Object data) {
                return data;
            }
        }, callback, null);
    }
}
