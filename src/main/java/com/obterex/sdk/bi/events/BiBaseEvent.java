/*
 * Builds the shared payload of a BI analytics event once, at construction, in two JSON objects:
 * attributes holds the event envelope (name, app tag, loop counter, timestamps, session and user)
 * and properties holds device, account, install and channel context. Values are read from static
 * state on ObterexSdk, ObterexBi and DeviceUtils, from the current activity and user in
 * ContextUtils, and from LocalStorageUtils when the user lacks them. The fields are protected, so
 * subclasses can add to both objects before trace() passes the event to ObterexBi. toString()
 * nests properties inside attributes to give the serialized form.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.lorlabex.tools.KGLog;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BiBaseEvent {
    protected String eventName;
    protected EventTag eventTag;
    /**
     * Envelope keys; toString() later adds the whole properties object here under the key
     * "properties".
     */
    protected JSONObject attributes;
    protected JSONObject properties;

    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();
    /**
     * Static, so it is shared by every event in the process; it turns false on the first failed
     * Adjust lookup and stays false.
     */
    private static boolean supportAdjust = true;
    /**
     * Cached across events; the reflective lookup runs again on each new event while this is still
     * empty.
     */
    private static String adjustId;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;

        String uidCreateTs;
        String gameUserIdCreatedTs;
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        // With no current user, every user-derived value below is null, which later sends the code
        // to stored fallbacks, placeholders or an omitted key.
        String fpid = userInfo == null ? null : userInfo.getUid();
        String serverId = userInfo == null ? null : userInfo.getGameServerId();
        String level = userInfo == null ? null : userInfo.getLevel();
        String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
        String gameUserId = userInfo == null ? null : userInfo.getGameUserId();
        uidCreateTs = userInfo == null ? null : userInfo.getUidCreateTs();
        // Joins the version name and code with a dot, for example name "2.1" and code 57 give
        // "2.1.57".
        String gameVersion = DeviceUtils.getGameVersionName(activity)+"."+DeviceUtils.getGameVersionCode(activity);
        gameUserIdCreatedTs = userInfo == null ? null : userInfo.getGameUserIdCreatedTs();

        attributes = new JSONObject();
        properties = new JSONObject();
        // Any JSONException in this block skips every later put, so the event keeps only the keys
        // added before the failure; the constructor itself never throws it.
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());
            // loop ids wrap back to 1 after 30
            if (eventTag == EventTag.Core) {
                // The counter lives on the shared ObterexBi instance. A value above 30 is reset to
                // 1 before use, so the sent loop_id stays at or below 30. Tags other than Core and
                // Custom get no loop_id.
                if (ObterexBi.getInstance().kpiLoopId > ObterexBi.getInstance().MAX_LOOP_ID) {
                    ObterexBi.getInstance().kpiLoopId = 1;
                }
                attributes.put("loop_id", ObterexBi.getInstance().kpiLoopId);
            } else if (eventTag == EventTag.Custom) {
                if (ObterexBi.getInstance().customLoopId > ObterexBi.getInstance().MAX_LOOP_ID) {
                    ObterexBi.getInstance().customLoopId = 1;
                }
                attributes.put("loop_id", ObterexBi.getInstance().customLoopId);
            }

            long ts = SystemUtil.getAppLiveTime();
            KGLog.i(LOG_TAG, "bi base event ts: " + ts);
            if (ts > 0) {
                attributes.put("ts", ts );
                attributes.put("event_ts", ts);
            }
            else {
                // In this branch ts is never positive, so both keys get the local wall clock as a
                // decimal String rather than a number, and ts_from marks that source.
                attributes.put("ts", ts > 0 ? ts : System.currentTimeMillis()+"" );
                attributes.put("event_ts", ts > 0 ? ts : System.currentTimeMillis()+"" );
                attributes.put("ts_from", "from_local");
            }

            attributes.put("session_id", ContextUtils.getSessionId());
            if (fpid != null && !fpid.isEmpty()) {
                attributes.put("user_id", fpid);
            } else {
                // A missing or empty uid is sent as the literal text "null", not as JSON null.
                attributes.put("user_id", "null");
            }

            properties.put("android_id", DeviceUtils.getAndroidId(activity));
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("device_level", DeviceUtils.getDeviceLevel());
            properties.put("device_memory_mb", DeviceUtils.getRamMB());
            properties.put("device_cpu_freq_khz", DeviceUtils.getCPUMaxFreqKHz());
            properties.put("product_name", DeviceUtils.getDeviceBrand());
            properties.put("device_memory_gb", DeviceUtils.ROM_GB);
            properties.put("cpu_type", DeviceUtils.getDeviceHardware());
            properties.put("gpu_type", DeviceUtils.GPU_TYPE);
            properties.put("battery", DeviceUtils.BATTERY_INFO);
            properties.put("resolution", DeviceUtils.RESOLUTION_INFO);
            properties.put("display_size", DeviceUtils.DISPLAY_SIZE);
            properties.put("network", DeviceUtils.NETWORK_INFO);

            if (!TextUtils.isEmpty(ObterexSdk.appInstanceId)) {
                properties.put("app_instance_id", ObterexSdk.appInstanceId);
            }

            if (!TextUtils.isEmpty(ObterexSdk.appsflyerId)) {
                properties.put("appsflyer_id", ObterexSdk.appsflyerId);
            }

            if (!TextUtils.isEmpty(DeviceUtils.oaid)) {
                properties.put("oaid", DeviceUtils.oaid);
            }

            if (!TextUtils.isEmpty(ObterexSdk.du_cdid)) {
                properties.put("du_cdid", ObterexSdk.du_cdid);
            }

            if (!TextUtils.isEmpty(ObterexSdk.du_oaid)) {
                properties.put("du_oaid", ObterexSdk.du_oaid);
            }

            if (ObterexBi.getInstance().getGooglePlayAdId() != null) {
                properties.put("gaid", ObterexBi.getInstance().getGooglePlayAdId());
            }

            if (!TextUtils.isEmpty(ObterexSdk.fp_device_id)) {
                properties.put("fp_device_id", ObterexSdk.fp_device_id);
            }

            // Server id, level and VIP level each use the same order: the current user's value,
            // else the last value stored under the matching CONTEXT_UTILS_RECENTLY_ key, else the
            // key is left out.
            if (serverId != null) {
                properties.put("gameserver_id", serverId);
            } else {
                String recentserverID = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID",null);
                if (recentserverID != null) {
                    properties.put("gameserver_id", recentserverID);
                }
            }

            if(level != null){
                properties.put("level", level);
            } else {
                String recentlevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL",null);
                if (recentlevel != null) {
                    properties.put("level", recentlevel);
                }
            }

            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                String recentvipLevel =LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL",null);
                if (recentvipLevel != null) {
                    properties.put("vip_level", recentvipLevel);
                }
            }

            float cpuRate = DeviceUtils.getProcessCpuRate();
            // A CPU rate of exactly 0 is sent as an empty string instead of a number.
            if (cpuRate != 0) {
                properties.put("cpu_rate", cpuRate);
            } else {
                properties.put("cpu_rate", "");
            }

            String availableMemory = DeviceUtils.getSystemAvaialbeMemorySize();
            if (availableMemory != null) {
                properties.put("available_memory", availableMemory);
            }

            properties.put("app_version", gameVersion);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            if (ObterexSdk.gameLanguageCode != null) {
                properties.put("lang", ObterexSdk.gameLanguageCode);
            } else {
                properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
            }
            properties.put("device_lang", DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            // With no current user gameUserId is null, and org.json's put with a null value
            // removes the key, so game_user_id is then absent.
            properties.put("game_user_id", gameUserId);
            String appInstallTs = ConfigUtils.getAppInstallTs();
            if (appInstallTs != null) {
                properties.put("app_install_ts", appInstallTs);
            }

            // The stored created_ts record wins over the user's values: if it has an fpid key, its
            // created_ts replaces uidCreateTs, and that value fills both fpid_create_ts and
            // install_ts.
            String createTsJson = LocalStorageUtils.retrieve("created_ts", null);
            KGLog.i(LOG_TAG, "BIBaseEvent createTsJson = " + createTsJson);
            if (!TextUtils.isEmpty(createTsJson)) {
                JSONObject json = new JSONObject(createTsJson);
                if (json.has("fpid")) {
                    // getString throws when created_ts is missing, and malformed stored JSON
                    // throws in the constructor above; either is caught by the outer catch and
                    // ends the build.
                    uidCreateTs = json.getString("created_ts");
                }
                KGLog.i(LOG_TAG, "userIdCreateTs:" + uidCreateTs);
                properties.put("fpid_create_ts", uidCreateTs);
                properties.put("install_ts", uidCreateTs);
            } else {
                // Without a stored record, install_ts falls back to the game user's creation time,
                // then to an empty string.
                if (gameUserIdCreatedTs != null) {
                    properties.put("install_ts", gameUserIdCreatedTs);
                } else {
                    properties.put("install_ts", "");
                }
            }

            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (timeZone != null) {
                properties.put("time_zone", timeZone);
            }

            // Adjust module is optional; look it up reflectively once
            if (supportAdjust && TextUtils.isEmpty(adjustId)) {
                try {
                    Class<?> adjustClass = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                    // Needs a public no-arg constructor; a missing class, a missing getAdjustId
                    // method or a non-String result all land in the catch below.
                    Object adjustHelper = adjustClass.newInstance();
                    Method method = adjustClass.getMethod("getAdjustId");
                    adjustId = (String) method.invoke(adjustHelper);
                } catch (Exception e) {
                    KGLog.e(LOG_TAG, "ADJUST module not support", e);
                    // For example, if the helper class is absent, the first event gets
                    // ClassNotFoundException and no later event in the process tries again.
                    supportAdjust = false;
                }
            }
            // A lookup that succeeds but returns an empty id adds no adid key.
            if (!TextUtils.isEmpty(adjustId)) {
                properties.put("adid", adjustId);
            }

            String channel = ObterexSdk.getPackageChannel();
            if (channel != null) {
                properties.put("package_channel", channel);
            }

            if (!TextUtils.isEmpty(ObterexSdk.gameSubChannel)) {
                properties.put("sub_channel", ObterexSdk.gameSubChannel);
            }

            String imei = DeviceUtils.getDeviceId(activity);

            if (imei != null) {
                properties.put("imei", imei);
            }

            String sdkVersion = ObterexSdk.getSdkVersion();
            if (sdkVersion != null) {
                properties.put("sdk_version", sdkVersion);
            }

            String uuid = DeviceUtils.getDeviceUUID(activity);
            // A null or empty UUID is sent as an empty device_id rather than omitted.
            if (uuid == null || TextUtils.isEmpty(uuid)) {
                properties.put("device_id", "");
            } else {
                properties.put("device_id", uuid);
            }

            // This inner try catches any Exception, so a failing notification check drops only
            // push_enable and the build continues.
            try {
                if (DeviceUtils.isNotificationEnable(activity)) {
                    properties.put("push_enable", "1");
                } else {
                    properties.put("push_enable", "0");
                }
            } catch (Exception e) {
                KGLog.w(LOG_TAG, "[BiBaseEvent]==> add push_enable failed", e);
            }

            // Same isolation as above, limited to play_service.
            try {
                if (DeviceUtils.checkPlayServices()) {
                    properties.put("play_service", "1");
                } else {
                    properties.put("play_service", "0");
                }
            } catch (Exception e) {
                KGLog.w(LOG_TAG, "[BiBaseEvent|play_service]==> add play_service failed", e);
            }
        } catch (JSONException e) {
            // The event stays usable with whatever keys were set before the failure.
            KGLog.e(LOG_TAG, "[BiBaseEvent]==> build BiBaseEvent failed", e);
        }
    }

    /**
     * Logs the full payload, then hands this event to ObterexBi for queuing.
     */
    public void trace() {
        KGLog.i(LOG_TAG, "BI Trace event: " + eventName + ", attributes = " + attributes + ", properties = " + properties);
        ObterexBi.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        // Returns the live object, not a copy, so callers that change it change this event.
        return attributes;
    }

    public JSONObject getProperties() {
        // Also the live object; toString() nests this same instance into attributes.
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        try {
            // Writes properties into attributes, so after any call getAttributes() also contains a
            // "properties" key; repeated calls overwrite that same key.
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (JSONException e) {
            KGLog.w(LOG_TAG, "[toString]==> toString failed", e);
            // An empty string stands for a failed serialization, never null.
            return "";
        }
    }
}
