/*
 * Takes a snapshot of the current context into JSON when an event is constructed. The top-level
 * attributes hold the name, app, version, timestamp, session and user. The properties object
 * describes the device, app build, network, channel, IP and game-side user data. Subclasses add
 * their own fields to detail after super(). toString nests properties and detail into attributes
 * and serializes the result, and trace hands the event to ObterexRum.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One RUM line: the event's own fields in "detail", plus the app, session, user and device context
 * gathered when the event is made.
 */
public class RumBaseEvent {
    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();

    protected final String eventName;
    protected final JSONObject attributes = new JSONObject();
    protected final JSONObject properties = new JSONObject();
    protected final JSONObject detail = new JSONObject();

    public RumBaseEvent(String eventName) {
        this.eventName = eventName;
        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        // Any JSON error stops filling at that point and is only logged, so the event may carry
        // partial context.
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", RumEventQueue.getAppId());
            attributes.put("rum_version", RumEventQueue.getRumVersion());
            // Falls back to the wall-clock time when getAppLiveTime gives 0 or a negative value.
            long ts = SystemUtil.getAppLiveTime();
            attributes.put("ts", ts > 0 ? ts : System.currentTimeMillis());
            attributes.put("session_id", ContextUtils.getSessionId());
            String uid = userInfo == null ? null : userInfo.getUid();
            // A missing or empty uid is sent as the literal string "null", not as a JSON null.
            attributes.put("user_id", uid == null || uid.isEmpty() ? "null" : uid);

            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            // Joins the version name and code with a dot. For example, name 1.2.0 and code 15 give
            // 1.2.0.15.
            properties.put("app_version", DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity));
            properties.put("sdk_version", ObterexSdk.getSdkVersion());
            properties.put("network", DeviceUtils.NETWORK_INFO);
            properties.put("package_channel", ObterexSdk.getPackageChannel());
            properties.put("device_id", DeviceUtils.getDeviceUUID(activity));
            properties.put("ip", ContextUtils.getExternalIp());
            // In org.json, putting null removes the key, so game_user_id is left out when there is
            // no current user.
            properties.put("game_user_id", userInfo == null ? null : userInfo.getGameUserId());
            // Game server, level and VIP level each use the current user's value when there is
            // one. Otherwise they use the last value kept in local storage under the matching key.
            properties.put("gameserver_id", userInfo != null && userInfo.getGameServerId() != null
                    ? userInfo.getGameServerId() : LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID", null));
            properties.put("level", userInfo != null && userInfo.getLevel() != null
                    ? userInfo.getLevel() : LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null));
            properties.put("vip_level", userInfo != null && userInfo.getVipLevel() != null
                    ? userInfo.getVipLevel() : LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL", null));
        } catch (JSONException e) {
            KGLog.e(LOG_TAG, "build RumBaseEvent failed", e);
        }
    }

    public String getEventName() {
        return eventName;
    }

    public void trace() {
        ObterexRum.getInstance().traceEvent(this);
    }

    @Override
    public String toString() {
        try {
            // Each call puts properties and detail into attributes again, replacing the earlier
            // copies, so repeated calls give the same shape. On a JSON error an empty string is
            // returned.
            attributes.put("properties", properties);
            attributes.put("detail", detail);
            return attributes.toString();
        } catch (JSONException e) {
            KGLog.w(LOG_TAG, "toString failed", e);
            return "";
        }
    }
}
