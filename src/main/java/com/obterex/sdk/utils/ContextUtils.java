package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;

import com.obterex.sdk.internal.UserInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** The game, its current activity, the session and the user of the session. */
public class ContextUtils {

    private static Activity currentActivity;
    private static String gameId;
    private static String gameKey;
    private static boolean isAppInForeground = false;
    private static String sessionId;
    private static UserInfo currentUser;

    /** A null appId or appKey keeps the one given before. */
    public static void initialize(Activity activity, String appId, String appKey) {
        currentActivity = activity;
        if (appId != null) gameId = appId;
        if (appKey != null) gameKey = appKey;
    }

    /** The current activity, or else the application (e.g. before install). */
    public static Context getContext() {
        if (currentActivity != null) {
            return currentActivity;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setIsAppInForeground(boolean inForeground) {
        isAppInForeground = inForeground;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static void createSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    public static void clearSessionId() {
        sessionId = null;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** The user's session starts: getCurrentUser() is this user (kept if it is already) until endSession(). */
    public static void startSession(String userId) {
        if (currentUser == null || !Objects.equals(userId, currentUser.getUid())) {
            currentUser = new UserInfo(userId);
        }
        if (sessionId == null) {
            createSessionId();
        }
    }

    public static void endSession() {
        currentUser = null;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    /** The game's user info (gameserver_id, level, vip_level, game_user_id ...); the last server, level and vip level are kept for later runs. */
    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        if (userInfo == null) return;
        if (currentUser != null) {
            currentUser.update(userInfo);
        }
        keep("CONTEXT_UTILS_RECENTLY_SERVERID", userInfo.get("gameserver_id"));
        keep("CONTEXT_UTILS_RECENTLY_LEVEL", userInfo.get("level"));
        keep("CONTEXT_UTILS_RECENTLY_VIPLEVEL", userInfo.get("vip_level"));
    }

    public static void onUserInfoIncrementalUpdate(Map<String, String> userInfo) {
        onUserInfoUpdate(userInfo);
    }

    private static void keep(String key, String value) {
        if (value != null) {
            LocalStorageUtils.save(key, value);
        }
    }

    /** The device's own address on its network (IPv4 first); null when it has none. */
    public static String getExternalIp() {
        String found = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
                    String ip = address.getHostAddress();
                    if (!ip.contains(":")) return ip;
                    if (found == null) found = ip;
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return found;
    }
}
