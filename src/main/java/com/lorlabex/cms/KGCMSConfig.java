/*
 * Holds the session state the CMS code shares: base URLs, the player's identity in UserInfo, the
 * tab list, payment and gift options, preload flags and a device summary. Package-private setters
 * fill UserInfo, and getTabUrl, getInitCmsUrl and buildUrl read those values at call time and
 * append them as query parameters to a base URL. reset clears the session values in place and
 * rebuilds the device summary. It leaves sdkVersion, maskCancelSeconds, the IAP lists, trackKey,
 * windowBg and goldCount as they were.
 */
package com.lorlabex.cms;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.StrUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class KGCMSConfig {

    /**
     * Prefix for getTabUrl and getInitCmsUrl; KGPopWebView also passes it to buildUrl as the popup
     * page.
     */
    public String cmsBaseUrl;
    public String activityBaseUrl;
    public String anniversaryBaseUrl;
    public String reservoirBaseUrl;
    public String reservoirSecret;

    public boolean hasShareRedDot;
    public boolean isExistGiftBag;

    public String appStoreIapList;
    public String defaultIapList;
    public List<String> supportPayChannel;

    public Map<String, KGCmsInfo> activityInfos;
    public Map<String, KGCmsInfo> personalGiftInfos;
    public String sdkVersion;
    public String deviceInfo;
    public final UserInfo userInfo;            //用户信息
    /**
     * Never reassigned, and getTabInfos hands out this same list, so callers that add or remove
     * tabs shift the positions that getTabUrl and setTabDot index into.
     */
    private final ArrayList<TabInfo> tabInfos; //底部 tab
    /**
     * Starts at 60 and is left alone by reset.
     */
    public long maskCancelSeconds;
    public boolean isPreloadCms;
    public boolean isPreloadActivity;
    public boolean isPreloadPrg;
    public String trackKey;
    public String windowBg;

    /**
     * Collections are allocated once here and only cleared later, and the three preload flags
     * start true. initDeviceInfo dereferences the activity from KGTools.getActivity(), so one must
     * exist when the config is built or reset.
     */
    KGCMSConfig(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        this.userInfo = new UserInfo();
        this.tabInfos = new ArrayList<>();
        this.supportPayChannel = new ArrayList<>();
        this.activityInfos = new ArrayMap<>();
        this.personalGiftInfos = new ArrayMap<>();
        this.maskCancelSeconds = 60;
        this.isPreloadCms = true;
        this.isPreloadActivity = true;
        this.isPreloadPrg = true;
        initDeviceInfo();
    }

    /**
     * Builds a JSON summary of memory and device model, then URL-encodes it so getInitCmsUrl can
     * append it as one query value. Sizes are whole megabytes: a totalMem of 4,294,967,296 bytes
     * divided by 1024 twice gives 4096. Device figures come from ActivityManager, app figures from
     * the Java runtime heap.
     */
    private void initDeviceInfo() {

        ActivityManager manager = (ActivityManager) KGTools.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memoryInfo);
        long totalMemory = memoryInfo.totalMem / 1024 / 1024;
        long availMemory = memoryInfo.availMem / 1024 / 1024;

        float maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        float currentMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;

        String deviceType = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

        JSONObject deviceJson = new JSONObject();
        JsonUtil.put(deviceJson, "device_total_memory", totalMemory);
        JsonUtil.put(deviceJson, "device_avail_memory", availMemory);
        JsonUtil.put(deviceJson, "app_max_memory", maxMemory);
        JsonUtil.put(deviceJson, "app_current_total_memory", currentMemory);
        JsonUtil.put(deviceJson, "device_type", deviceType);
        JsonUtil.put(deviceJson, "device_os", "android");
        deviceInfo = URLEncoder.encode(StrUtil.toString(deviceJson));
    }

    /**
     * Nulls the URLs, the secret and the user fields, clears all four collections in place, sets
     * the preload flags back to true and recomputes deviceInfo so its memory figures are current.
     */
    void reset() {

        this.cmsBaseUrl = null;
        this.activityBaseUrl = null;
        this.anniversaryBaseUrl = null;
        this.reservoirBaseUrl = null;
        this.reservoirSecret = null;

        this.hasShareRedDot = false;
        this.isExistGiftBag = false;

        userInfo.reset();
        tabInfos.clear();
        supportPayChannel.clear();
        activityInfos.clear();
        personalGiftInfos.clear();
        isPreloadCms = true;
        isPreloadActivity = true;
        isPreloadPrg = true;
        initDeviceInfo();
    }

    /**
     * Returns the tab list
     */
    public ArrayList<TabInfo> getTabInfos() {
        return tabInfos;
    }

    /**
     * Take out the tab url according to the position in the list
     */
    public String getTabUrl(int pos) {
        // pos must be a valid index into tabInfos, or get throws IndexOutOfBoundsException. Values
        // are appended without encoding, and time_stamp differs on each call.
        return cmsBaseUrl + tabInfos.get(pos).getPath() + "?gameid=" + userInfo.gameId
                + "&king=" + userInfo.serverId
                + "&lang=" + userInfo.lang
                + "&uid=" + userInfo.gameUid
                + "&fpid=" + userInfo.fpid
                + "&city_level=" + userInfo.cityLevel
                + "&platform=android"
                + "&pkg_channel=" + userInfo.pkgChannel
                + "&game_token=" + userInfo.gameToken
                + "&sdk=" + sdkVersion
                + "&time_stamp=" + System.currentTimeMillis();
    }

    public String getInitCmsUrl() {
        // Takes the same user parameters as getTabUrl but uses a fixed path. It adds device_info,
        // already encoded by initDeviceInfo, and has no time_stamp.
        return cmsBaseUrl + "/api/cms/initCms?gameid=" + userInfo.gameId
                + "&king=" + userInfo.serverId
                + "&lang=" + userInfo.lang
                + "&uid=" + userInfo.gameUid
                + "&fpid=" + userInfo.fpid
                + "&city_level=" + userInfo.cityLevel
                + "&platform=android"
                + "&pkg_channel=" + userInfo.pkgChannel
                + "&game_token=" + userInfo.gameToken
                + "&sdk=" + sdkVersion
                + "&device_info=" + deviceInfo;
    }

    void setGameId(String gameId) {
        this.userInfo.gameId = gameId;
    }

    void setServerId(String serverId) {
        this.userInfo.serverId = serverId;
    }

    void setLang(String lang) {
        this.userInfo.lang = lang;
    }

    void setGameUid(String gameUid) {
        this.userInfo.gameUid = gameUid;
    }

    void setFpid(String fpid) {
        this.userInfo.fpid = fpid;
    }

    void setPkgChannel(String pkgChannel) {
        this.userInfo.pkgChannel = pkgChannel;
    }

    void setGameToken(String gameToken) {
        this.userInfo.gameToken = gameToken;
    }

    void setGameUserName(String username) {
        this.userInfo.gameUserName = username;
    }

    void setAnniToken(String anniToken) {
        this.userInfo.anniToken = anniToken;
    }

    void setCityLevel(String cityLevel) {
        this.userInfo.cityLevel = cityLevel;
    }

    /**
     * Sets the red dot of the tab at the given position
     */
    public void setTabDot(int position, boolean hasRedDot) {
        tabInfos.get(position).setHasRedDot(hasRedDot);
    }

    public String getErrorHtmlPath(int webWidth) {
        return "file:///android_asset/cms-offline/offline.html?clientWidth=" + webWidth + "&time_stamp=" + System.currentTimeMillis();
    }

    /**
     * Appends popWinId straight onto url with no separator. It then adds "?" if the result holds
     * no "?" yet, else "&", followed by the user parameters, the custom pairs and a time stamp.
     * For url "base" and popWinId "/9" the result starts "base/9?gameid=". If both are empty, no
     * separator is added and it starts "gameid=".
     */
    public String buildUrl(String url, String popWinId, String... customParams) {

        StringBuilder urlBuilder = new StringBuilder(256);
        urlBuilder.append(url);

        if (!TextUtils.isEmpty(popWinId))
            urlBuilder.append(popWinId);

        if (!TextUtils.isEmpty(urlBuilder)) {
            if (urlBuilder.indexOf("?") < 0) {
                urlBuilder.append('?');

            } else {
                urlBuilder.append('&');
            }
        }

        urlBuilder.append("gameid=");
        urlBuilder.append(this.userInfo.gameId);

        urlBuilder.append("&king=");
        urlBuilder.append(this.userInfo.serverId);

        urlBuilder.append("&lang=");
        urlBuilder.append(this.userInfo.lang);

        urlBuilder.append("&uid=");
        urlBuilder.append(this.userInfo.gameUid);
        urlBuilder.append("&fpid=");
        urlBuilder.append(this.userInfo.fpid);

        urlBuilder.append("&platform=android");

        urlBuilder.append("&pkg_channel=");
        urlBuilder.append(this.userInfo.pkgChannel);

        urlBuilder.append("&game_token=");
        urlBuilder.append(this.userInfo.gameToken);

        urlBuilder.append("&city_level=");
        urlBuilder.append(this.userInfo.cityLevel);

        urlBuilder.append("&sdk=").append(this.sdkVersion);

        // customParams are read as key, value pairs. An odd count drops all of them, and a pair
        // with a null key or value is skipped, so ("a","1","b",null) adds only "&a=1".
        if (customParams != null && customParams.length > 0 && customParams.length % 2 == 0) {
            for (int i = 0, limit = customParams.length; i < limit; i += 2) {
                if (customParams[i] != null && customParams[i + 1] != null) {
                    urlBuilder.append('&');
                    urlBuilder.append(customParams[i]);
                    urlBuilder.append('=');
                    urlBuilder.append(customParams[i + 1]);
                }
            }
        }

        urlBuilder.append("&time_stamp=").append(System.currentTimeMillis());

        return urlBuilder.toString();
    }

    /**
     * setGoldCount refreshes an open gift window only when the value actually changes;
     * getGoldCount reports "0" while it is null or empty.
     */
    private String goldCount;
    void setGoldCount(String goldCount) {
        if (!TextUtils.equals(this.goldCount, goldCount)) {
            this.goldCount = goldCount;
            // Uses the same "cms_gift" identifier that KGPopWebView gives the gift view; when no
            // such window is open, nothing is refreshed.
            KGGiftView cmsGiftView = (KGGiftView) KGWindowManager.getNativeWindow("cms_gift");
            if (cmsGiftView != null) {
                cmsGiftView.updateGoldCount();
            }
        }
    }

    public String getGoldCount(){
        if(TextUtils.isEmpty(goldCount)){
            return "0";
        }
        return goldCount;
    }

    /**
     * appStoreIapList wins unless it is null or empty, in which case defaultIapList is used; "" is
     * passed to StrUtil.toString as the fallback in both cases.
     */
    public String getIapConfig() {
        if(TextUtils.isEmpty(appStoreIapList)) {
            return StrUtil.toString(defaultIapList, "");
        }
        return StrUtil.toString(appStoreIapList, "");
    }

    /**
     * Inner, non-static class, so each instance belongs to one KGCMSConfig; reset sets all ten
     * fields back to null.
     */
    public class UserInfo {
        public String fpid;
        public String gameId;        //游戏id
        public String gameUid;       //用户 id
        public String lang;
        public String pkgChannel;    //渠道前缀
        public String serverId;      //区服 id
        public String gameToken;     //游戏token
        public String gameUserName;  //游戏用户名
        public String anniToken;     //周年庆token
        public String cityLevel;

        void reset() {
            this.fpid = null;
            this.gameId = null;
            this.gameUid = null;
            this.lang = null;
            this.pkgChannel = null;
            this.serverId = null;
            this.gameToken = null;
            this.gameUserName = null;
            this.anniToken = null;
            this.cityLevel = null;
        }
    }
}
