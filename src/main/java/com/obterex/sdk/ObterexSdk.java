/*
 * Static entry point that installs the SDK, turns a JSON config into static settings, creates
 * feature modules by reflection and forwards user events and Activity lifecycle calls to them.
 * install fetches the remote config through ConfigUtils. Modules that need no login are
 * initialized into enabledModules at once; the others wait in pendingModules until logNewUser or
 * logUserLogin initializes them. Lifecycle calls made before installation finishes are held in
 * jobQueue by runOrDelay and replayed once sdkInstalled turns true. callApi routes "module.method"
 * strings to enabled module instances by reflection, and obterexSDKInit and obterexSdkDataUpdate
 * fill the public static fields that other classes read.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.sdk_community.KGH5View;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obterex SDK 的全局入口.
 * 用于 sdk 的安装、初始化、用户行为上报、生命周期管理、回调注册.
 */
public class ObterexSdk {

    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();

    /**
     * Set to true only on the success path of install's config listener and never set back to
     * false; runOrDelay, runJobsInQueue and isModuleHelperEnabled all branch on it.
     */
    private static boolean sdkInstalled = false;
    /**
     * Holds lifecycle jobs that runOrDelay receives before installation; runJobsInQueue polls it
     * until poll returns null.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Keyed by lowercase module name, because isModuleEnabled and callApi look names up exactly as
     * given after lowercasing; the lifecycle and user-event methods broadcast through this object.
     */
    public static final EnabledModules enabledModules = new EnabledModules();
    /**
     * Lowercase module name to that module's config object for modules that need a login. Entries
     * are never removed after initialization, so each later logNewUser or logUserLogin calls
     * initialize on them again.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<>();

    /**
     * 设置是否输出调试日志
     *
     * @param showLog
     */
    public static void setDebugLog(boolean showLog) {
        KGLog.setDebug(showLog);
    }

    /**
     * 使用 sdk 配置 json 初始化
     *
     * @param sdkJsonConfig
     */
    public static void obterexSDKInit(String sdkJsonConfig, String timestampStr) {
        Log.e("obterexSDKInit", "sdkConfigString:" + sdkJsonConfig + "\n configServerTsString:" + timestampStr);
        // 初始化device ID
        DeviceUtils.initDeviceInfo();

        // With a null config only the device info is initialized; every setting keeps its previous
        // value.
        if (sdkJsonConfig != null) {
            try {
                // Any JSONException here, or a NumberFormatException from parseLong, jumps to the
                // catch. Settings assigned before the failing key keep their new values and the
                // later ones are skipped.
                JSONObject sdkConfig = new JSONObject(sdkJsonConfig);

                // The two values are set together or not at all: the key must be present and
                // timestampStr non-null. For example "12345" parses to 12345, while "12.5" throws
                // and aborts all remaining keys.
                if (sdkConfig.has("account_cache_timeout") && timestampStr != null) {
                    accountCacheTimeout = sdkConfig.getLong("account_cache_timeout");
                    configServerTs = Long.parseLong(timestampStr);
                }
                // Each key is optional, and an absent key leaves its field at the default or at
                // the value from an earlier init.
                if (sdkConfig.has("account_session_refreshable")) {
                    accountSessionRefreshable = sdkConfig.getBoolean("account_session_refreshable");
                }
                if (sdkConfig.has("sdk_log")) {
                    sdkLog = sdkConfig.getBoolean("sdk_log");
                }
                if (sdkConfig.has("is_bi_actionLog_report")) {
                    isBiActionLogReport = sdkConfig.getBoolean("is_bi_actionLog_report");
                }
                if (sdkConfig.has("bi_actionLog_threshold")) {
                    biActionLogThreshold = sdkConfig.getInt("bi_actionLog_threshold");
                }
                if (sdkConfig.has("bi_app_tag")) {
                    biAppTag = sdkConfig.getString("bi_app_tag");
                }
                if (sdkConfig.has("bi_app_key")) {
                    biAppKey = sdkConfig.getString("bi_app_key");
                }
                if (sdkConfig.has("bi_log_server_url")) {
                    biLogServerUrl = sdkConfig.getString("bi_log_server_url");
                }
                if (sdkConfig.has("kg_account_server_url")) {
                    kgAccountServerUrl = sdkConfig.getString("kg_account_server_url");
                }
                if (sdkConfig.has("kg_caffeine_server_url")) {
                    kgCaffeineServerUrl = sdkConfig.getString("kg_caffeine_server_url");
                }
                if (sdkConfig.has("googleClientId")) {
                    // getJSONObject throws when the value is not an object, which ends parsing of
                    // the rest of the config.
                    googleClientIdJobj = sdkConfig.getJSONObject("googleClientId");
                }

                // fpIap
                if (sdkConfig.has("fpIapPaymentServerUrl")) {
                    fpIapPaymentServerUrl = sdkConfig.optString("fpIapPaymentServerUrl");
                }
                if (sdkConfig.has("fpIapInappProductsUrl")) {
                    fpIapInappProductsUrl = sdkConfig.optString("fpIapInappProductsUrl");
                }
                if (sdkConfig.has("fpIapProjectName")) {
                    fpIapProjectName = sdkConfig.optString("fpIapProjectName");
                }

                // This is assigned on every init, so a config without fpUserCenter resets it to
                // null and drops values merged earlier by obterexSdkDataUpdate.
                fpUserCenter = sdkConfig.optJSONObject("fpUserCenter");
                // The singleton is created only when useUserCenter is true, and any reflection
                // failure is ignored, so init still reports success.
                if (fpUserCenter != null && fpUserCenter.optBoolean("useUserCenter")) {
                    //触发单例的创建
                    try {
                        ReflectionUtils.invokeStaticMethod(
                                "com.obterex.sdk.fun.FunBaseAgent",
                                "getInstance",
                                null);
                    } catch (Exception e) {
                    }
                }

                // Unlike the has()-guarded keys, this is overwritten on every successful init; a
                // missing key yields an empty string from optString.
                cdnSource = sdkConfig.optString("cdnSource");

                // Reached only when no key threw; the log on the last line runs in every case.
                KGLog.i(LOG_TAG, "[ObterexSdk] obterexSDKInit success !");
            } catch (Exception e) {
                KGLog.e(LOG_TAG, "[ObterexSdk] obterexSDKInit sdkJsonConfig format error !", e);
            }
        } else {
            KGLog.e(LOG_TAG, "[ObterexSdk] obterexSDKInit sdkJsonConfig is null !");
        }
        KGLog.i(LOG_TAG, "[ObterexSdk|obterexSDKInit]==> ", sdkJsonConfig);
    }

    /**
     * Stored as given, with no parsing or validation.
     */
    public static void setDefaultConfig(String config) {
        KGLog.i(LOG_TAG, "[ObterexSdk|setDefaultConfig]==> config: ", config);
        defaultConfigString = config;
    }

    /**
     * 安装函数
     * 安装 Obterex SDK。
     *
     * @param activity    Android 使用 Activity 进行安装。
     * @param appId       游戏 id
     * @param appKey      游戏 key
     * @param listener    安装完成回调
     */
    public static void install(Activity activity, String appId, String appKey, OnInstallSdkListener listener) {
        // Passes a null extension map, which is handed on to RuntimeConstantsUtils.update.
        install(activity, appId, appKey, null, listener);
    }

    /**
     * 安装函数
     * 安装 Obterex SDK。
     *
     * @param activity    Android 使用 Activity 进行安装。
     * @param appId       游戏 id
     * @param appKey      游戏 key
     * @param extension   传递的一些额外参数
     * @param listener    安装完成回调
     */
    public static void install(
            Activity activity,
            final String appId,
            final String appKey,
            Map<String, String> extension,
            final OnInstallSdkListener listener) {
        // 初始化FPIAP判断
        String pkgChannel = getPackageChannel();
        // This runs before the installed check, so every install call evaluates it. It can only
        // turn isObterexIap on, never off.
        if (pkgChannel != null && pkgChannel.contains("obterex") && ReflectionUtils.classExists("com.obterex.sdk.payment.fpiap.ObterexFpiapHelper")) {
            isObterexIap = true;
        }

        // A second call made while the first is still loading its config sees false here and
        // starts another full install.
        if (isSdkInstalled()) {
            KGLog.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            // listener must not be null; repeat calls report success at once without reloading
            // anything.
            listener.onSuccess();
            return;
        }

        // 初始化 ContextUtils
        ContextUtils.initialize(activity, appId, appKey);
        // Called with the installing Activity; onResume calls it again with the current one.
        KGTools.init(activity);
        // a new process shows no community page, whatever the last one left
        SPUtil.putBool(activity, KGH5View.IGNORE_CHECK_ORIENTATION, false);

        // 设置游戏runtime constants
        RuntimeConstantsUtils.update(extension);

        // 当从未安装过 Obterex SDK 时，存储相关信息到本地存储
        LocalStorageUtils.saveFirstLaunchIfNeed();

        // 初始化FirebaseAnalytics
        try {
            // Passes a single null argument. Every failure, including a missing class, is ignored,
            // so install goes on without that module.
            ReflectionUtils.invokeStaticMethod(
                    "com.obterex.sdk.marketing.firebase.ObterexFirebaseAnalytics",
                    "init",
                    null, new Object[]{null});
        } catch (Exception e) {
        }

        // All remaining setup happens in this listener, and sdkInstalled changes only on its
        // success path.
        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject config) {
                try {
                    KGLog.i(LOG_TAG, "[ObterexSdk|onSuccess]==> loadConfig: ", config);
                    // 获取应开启的模块列表，初始化，并根据用户登录状态保存模块
                    JSONArray modules = config.getJSONArray("modules");
                    for (int i = 0; i < modules.length(); i++) {
                        String moduleName = modules.getString(i);
                        JSONObject moduleConfig = config.getJSONObject(moduleName);
                        // A module class that is missing or lacks getInstance throws here and is
                        // reported as SdkNotInstall below.
                        BaseModule module = getModuleByName(moduleName);
                        // 需要登录才能被安装的模块，暂时存入pendingModules
                        if (module.isUserLoginRequired()) {
                            // Stored lowercase so that onNewUser and onUserLogin can enable them
                            // under the same key that isModuleEnabled checks.
                            pendingModules.put(moduleName.toLowerCase(), moduleConfig);
                        }
                        // 不需要登录就能安装的SDK，可立即安装
                        else {
                            module.initialize(moduleConfig);
                            enabledModules.put(moduleName.toLowerCase(), module);
                        }
                    }
                    // The flag must be set before runJobsInQueue, which returns early while it is
                    // false, and before onSuccess, so that the caller sees an installed SDK.
                    sdkInstalled = true;
                    // Replays lifecycle calls made before the config arrived, such as onStart or
                    // onResume, against the modules just enabled. Login-gated modules are not
                    // enabled yet, so they miss these replayed calls.
                    runJobsInQueue();
                    listener.onSuccess();
                } catch (Exception e) {
                    KGLog.e(LOG_TAG, "The configuration document is not in a well format.", e);
                    // A JSON or reflection failure leaves sdkInstalled false, so queued jobs stay
                    // queued and later lifecycle calls keep being deferred.
                    listener.onError(ObterexError.SdkNotInstall);
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                // The loader's error goes to the caller unchanged, and the SDK stays uninstalled.
                listener.onError(error);
            }
        });
    }

    /**
     * Merges a JSON string of late values into the static fields; keys not handled by the switch
     * are ignored.
     */
    public static void obterexSdkDataUpdate(final String extension) {
        if (TextUtils.isEmpty(extension)) return;
        JSONObject jsonObject = JsonUtil.buildJSONObject(extension);
        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // For object values, optString returns their JSON text, so "{}" passes the empty check
            // here and is filtered by the length test in its case below.
            String value = jsonObject.optString(key, "");
            if (TextUtils.isEmpty(value)) continue;
            // Only non-empty values overwrite a field, so sending "" cannot clear a value set
            // earlier.
            switch (key) {
                case "appsflyer_id":
                    appsflyerId = value;
                    break;

                case "du_oaid":
                    du_oaid = value;
                    break;

                case "du_cdid":
                    du_cdid = value;
                    break;

                case "fp_device_id":
                    fp_device_id = value;
                    break;

                case "fp_device_token":
                    fp_device_token = value;
                    break;

                case "app_instance_id":
                    appInstanceId = value;
                    break;

                case "fpUserCenter":
                    JSONObject userCenter = jsonObject.optJSONObject(key);
                    if (userCenter != null && userCenter.length() > 0) {
                        Iterator<String> keys = userCenter.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            // Each key is put on its own, so keys missing from the update keep
                            // their current values. Unlike obterexSDKInit, this does not trigger
                            // the user-center singleton.
                            fpUserCenter = JsonUtil.put(fpUserCenter, k, userCenter.opt(k));
                        }
                    }
                    break;
                case "gameUserInfoUpdate":
                    JSONObject userInfo = jsonObject.optJSONObject(key);
                    if (userInfo != null && userInfo.length() > 0) {
                        Map<String, String> extensionMap = new HashMap<>();
                        Iterator<String> keys = userInfo.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            // Every value is turned into a string; a nested object becomes its
                            // JSON text.
                            extensionMap.put(k, userInfo.optString(k));
                        }
                        // Only ContextUtils gets this update; unlike logUserInfoUpdate,
                        // enabledModules is not notified.
                        ContextUtils.onUserInfoIncrementalUpdate(extensionMap);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only one listener is kept, and registering again replaces the previous one.
     */
    public static OnReceivePushNotificationListener notificationListener = null;
    /**
     * 注册推送监听
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener notification) {
        notificationListener = notification;
    }

    /**
     * Invoked from logUserLogin and onStart once a marketing scheme, code and user id are all
     * known.
     */
    public static OnReceiveMarketingMessageListener marketingListener = null;
    /**
     * 注册营销监听
     */
    public static void registerMarketingListener(OnReceiveMarketingMessageListener marketing) {
        marketingListener = marketing;
    }

    public static OnReceiveDeepLinkURLListener deepLinkURLListener = null;
    /**
     * 注册 deepLink 监听
     */
    public static void registerDeepLinkURLListener(OnReceiveDeepLinkURLListener deepLinkURL) {
        deepLinkURLListener = deepLinkURL;
        // Replays the last deep link recorded by androidDeepLinkOperation, so a listener
        // registered after onResume still receives it; each new registration replays it again.
        if (currentIntentDataString != null && deepLinkURLListener != null) {
            deepLinkURLListener.OnReceiveDeepLinkURL(currentIntentDataString);
        }
    }

    /**
     * Filled in onStart from the launch intent's URI and never cleared, so the same message is
     * delivered again on each login and on each onStart while a user is set.
     */
    public static String marketingCode = null;
    public static String marketingScheme = null;
    /**
     * Set only by logUserLogin; logUserLogout and logNewUser leave it unchanged.
     */
    public static String currentUserId = null;
    public static String gameLanguageCode = null;
    public static String lang;

    /**
     * These server and BI settings are assigned only from matching keys in obterexSDKInit.
     */
    public static String biAppTag = null;
    public static String biAppKey = null;
    public static String biLogServerUrl = null;
    public static String kgAccountServerUrl = null;
    public static String kgCaffeineServerUrl = null;

    public static JSONObject googleClientIdJobj = null;
    /**
     * Built by the setSDK…Endpoint setters below from a host string.
     */
    public static String configServerEndpoint = null;
    public static String passportClientEndpoint = null;
    public static String passportServerEndpoint = null;
    public static String paymentServerEndpoint = null;
    public static String thirdPartyPaymentServerEndpoint = null;

    /**
     * install reads this for its IAP check, so setGamePackageChannel must run before install for
     * that check to see the channel.
     */
    private static String gamePackageChannel = null;
    public static String gameSubChannel;

    /**
     * Filled by obterexSdkDataUpdate, and only with non-empty values.
     */
    public static String fp_device_id = null;
    public static String fp_device_token = null;
    public static String du_oaid = null;
    public static String du_cdid = null;

    public static String appInstanceId = null;
    public static String appsflyerId = null;

    public static Boolean isSupportFacebookService = false;

    public static String fpIapPaymentServerUrl = null;
    public static String fpIapInappProductsUrl = null;
    public static String fpIapProjectName = null;
    public static boolean isObterexIap = false;

    /**
     * These defaults apply until obterexSDKInit supplies the matching keys; the cache timeout and
     * server timestamp are only ever set as a pair.
     */
    public static long accountCacheTimeout = 0;
    public static boolean accountSessionRefreshable = false;
    public static long configServerTs = 0;
    public static boolean isBiActionLogReport = false;
    public static int biActionLogThreshold = 1;
    public static boolean sdkLog = false;

    public static String defaultConfigString = null;

    private static final String SDK_NAME = "Obterex SDK for Android";
    private static final String SDK_VERSION = "3.0.138";

    public static String cdnSource;

    /**----------------------------------注册监听，回调接口--------------------------------*/

    public static interface OnReceivePushNotificationListener {
        void onPushRegisterReady(boolean isPushRegisterReady, String reason);

        void onReceivePushNotification(String title, String content);
    }

    /**
     * Arguments arrive in the order scheme, code, user id.
     */
    public static interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String scheme, String code, String userId);
    }

    public static interface OnReceiveDeepLinkURLListener {
        void OnReceiveDeepLinkURL(String deepLinkUrl);
    }

    public static interface OnInstallSdkListener {
        /**
         * SUCCESS SDK安装成功回调
         */
        void onSuccess();

        /**
         * SdkNotInstall SDK安装失败回调
         *
         * @param error
         */
        void onError(ObterexError error);
    }

    /**----------------------------------Obterex API设置--------------------------------*/

    private static String currentIntentDataString = null;

    public static void setSDKConfigServerEndpoint(String endPoint) {
        // Prefixes the https scheme and appends the path with no validation; a null endPoint puts
        // the text "null" into the URL.
        configServerEndpoint = "https://" + endPoint + "/api/config";
        KGLog.i(LOG_TAG, "setSDKConfigServerEndpoint configServerEndpoint = ", configServerEndpoint);
    }

    public static void setSDKPassportServerEndpoint(String endPoint) {
        // Both URLs share the same host and differ only in the script path.
        passportClientEndpoint = "https://" + endPoint + "/client_api.php";
        passportServerEndpoint = "https://" + endPoint + "/server_api.php";
        KGLog.i(LOG_TAG, "setSDKPassportServerEndpoint passportClientEndpoint = ", passportClientEndpoint);
        KGLog.i(LOG_TAG, "setSDKPassportServerEndpoint passportServerEndpoint = ", passportServerEndpoint);
    }

    public static void setSDKPaymentServerEndpoint(String endPoint) {
        // Both payment URLs share the given host and differ only in the path.
        paymentServerEndpoint = "https://" + endPoint + "/callback/googleplayiap/";
        thirdPartyPaymentServerEndpoint = "https://" + endPoint + "/payment/local_packages/";
        KGLog.i(LOG_TAG, "setSDKPaymentServerEndpoint paymentServerEndpoint = ", paymentServerEndpoint);
        KGLog.i(LOG_TAG, "setSDKPaymentServerEndpoint thirdPartyPaymentServerEndpoint = ", thirdPartyPaymentServerEndpoint);
    }

    public static void setGameLanguage(ObterexLanguage language) {
        KGLog.i(LOG_TAG, "setGameLanguage language code = ", language);
        // language must not be null, because switching on a null enum throws NullPointerException.
        String languageCode = getLanguageCode(language);
        gameLanguageCode = languageCode;
        KGTools.setLang(languageCode);
    }

    public static void setGamePackageChannel(final String packageChannel) {
        KGLog.i(LOG_TAG, "setGamePackageChannel package packageChannel = ", packageChannel);
        // Channel and sub-channel are stored at once, but loading the social config is deferred
        // until install finishes, because callApi requires the social module to be enabled.
        gamePackageChannel = packageChannel;
        tryGetSubChannel();
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                loadConfigFromLocalByPackageChannel(packageChannel);
            }
        });
    }

    // 从 manifest metadata 读取子渠道
    private static void tryGetSubChannel() {
        // Re-read and overwritten on every setGamePackageChannel call.
        gameSubChannel = DeviceUtils.getAndroidAppMetadataValue("CHANNEL");
        KGLog.i(LOG_TAG, "[ObterexSdk|trySetSubPackage]==> gameSubChannel: ", gameSubChannel);
    }

    /**
     * 从本地加载其他渠道packageChannel的分享配置
     *
     * @param packageChannel
     */
    private static void loadConfigFromLocalByPackageChannel(String packageChannel) {
        // The raw config is expected to be Base64 of JSON shaped like
        // {"android":{"<channel>":{"social":{…}}}}; each missing level is logged and the method
        // stops there.
        String base64ConfigStr = ObterexSdkUtils.getRawConfig("sdk_settings");
        if (!TextUtils.isEmpty(base64ConfigStr)) {
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String sdkConfigStr = new String(Base64.decode(base64ConfigStr, Base64.NO_WRAP));
            final JSONObject config = JsonUtil.buildJSONObject(sdkConfigStr);

            final JSONObject androidConfig = config.optJSONObject("android");
            if (androidConfig == null) {
                KGLog.w(LOG_TAG, "[ObterexSdk|loadConfigFromLocalByPackageChannel]==> not found android config");
                return;
            }
            final JSONObject channelConfig = androidConfig.optJSONObject(packageChannel);
            if (channelConfig == null) {
                KGLog.i(LOG_TAG, "[ObterexSdk|loadConfigFromLocalByPackageChannel]==> not found channel config: ", packageChannel);
                return;
            }
            final JSONObject socialConfig = channelConfig.optJSONObject("social");
            if (socialConfig == null) {
                KGLog.i(LOG_TAG, "[ObterexSdk|loadConfigFromLocalByPackageChannel]==> not found social config by ", packageChannel);
                return;
            }
            // If the social module is not enabled, callApi only logs and returns null, so the
            // share setup is silently skipped.
            callApi("Social.initShareSDK", new Class[]{JSONObject.class}, socialConfig);
        } else {
            KGLog.i(LOG_TAG, "[ObterexSdk|loadConfigFromLocalByPackageChannel]==> base64 config is empty: ", packageChannel);
        }
    }

    public static String getPackageChannel() {
        return gamePackageChannel;
    }

    /**
     * Each constant in ObterexLanguage has a case; the two Chinese variants carry an underscore
     * region suffix, while the rest are bare two-letter codes. null is returned only for a
     * constant without a case.
     */
    public static String getLanguageCode(ObterexLanguage language) {
        String code = null;
        switch (language) {
            case Arabic:
                code = "ar";
                break;
            case Dutch:
                code = "nl";
                break;
            case English:
                code = "en";
                break;
            case French:
                code = "fr";
                break;
            case German:
                code = "de";
                break;
            case Indonesian:
                code = "id";
                break;
            case Italian:
                code = "it";
                break;
            case Japanese:
                code = "ja";
                break;
            case Korean:
                code = "ko";
                break;
            case Norwegian:
                code = "nb";
                break;
            case Polish:
                code = "pl";
                break;
            case Portuguese:
                code = "pt";
                break;
            case Russian:
                code = "ru";
                break;
            case SimplifiedChinese:
                code = "zh_CN";
                break;
            case Spanish:
                code = "es";
                break;
            case Swedish:
                code = "sv";
                break;
            case Thai:
                code = "th";
                break;
            case TraditionalChinese:
                code = "zh_TW";
                break;
            case Turkish:
                code = "tr";
                break;
            default:
                break;
        }
        return code;
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static boolean isFirstLaunch() {
        // Reads the first-launch state that install records via
        // LocalStorageUtils.saveFirstLaunchIfNeed.
        return LocalStorageUtils.isFirstLaunch();
    }

    /**
     * 获取模块对象
     *
     * @param name
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static BaseModule getModuleByName(String name)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The name is lowercased first, so "Payment" and "payment" both resolve to
        // com.obterex.sdk.payment.ObterexPayment. An empty name throws
        // StringIndexOutOfBoundsException at charAt(0).
        name = name.toLowerCase();
        // For example "social" becomes com.obterex.sdk.social.ObterexSocial. That class needs a
        // static getInstance, and a result that is not a BaseModule throws ClassCastException.
        String classFullName = "com.obterex.sdk." + name + ".Obterex" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return (BaseModule) ReflectionUtils.invokeStaticMethod(classFullName, "getInstance", null);
    }

    /**
     * 获取fpIap对象
     *
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static BaseModule getFPIapModule()
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // This module is looked up by a fixed class name and is not placed in enabledModules.
        return (BaseModule) ReflectionUtils.invokeStaticMethod(
                "com.obterex.sdk.payment.fpiap.ObterexFpiapHelper",
                "getInstance",
                null);
    }

    /**
     * 判断 module 是否启用
     *
     * @param moduleName
     * @return
     */
    public static boolean isModuleEnabled(String moduleName) {
        // The lookup is case-sensitive, so callers must pass the lowercase name; "Social" returns
        // false even when "social" is enabled.
        return enabledModules.containsKey(moduleName);
    }

    /**
     * 判断 helper
     *
     * @param moduleName module名称
     * @return
     */
    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        // Also requires installation, unlike isModuleEnabled; the && chain keeps get from running
        // on a missing key.
        return isSdkInstalled() && enabledModules.containsKey(moduleName) && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    /**----------------------------------数据上报，生命周期，模块相关函数--------------------------------*/

    public static Object callApi(String apiName, Class[] paramTypes, Object... parameters) {
        // Exactly one dot is required: "social.share" gives two parts, while "a.b.c" gives three
        // and "social." gives one (split drops the trailing empty part), and both are rejected.
        String[] parts = apiName.split("\\.");
        if (parts == null || parts.length != 2) {
            KGLog.e(LOG_TAG, "Error in callApi(), invalid api name: " + parts);
            return null;
        }
        // Only the module part is lowercased; the method name must match its case exactly.
        String moduleName = parts[0].toLowerCase();
        String methodName = parts[1];
        if (!ObterexSdk.isModuleEnabled(moduleName)) {
            KGLog.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            return null;
        }
        try {
            BaseModule module = ObterexSdk.enabledModules.get(moduleName);
            // paramTypes must match the target method's signature. Any failure returns null, which
            // a caller cannot tell apart from a method that returns null or void.
            return ReflectionUtils.invokeInstanceMethod(module, methodName, paramTypes, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The target method must take exactly (Bundle, ObterexCallback). Every failure is reported to
     * callback as ReflectionError, so callback must not be null.
     */
    public static void callApi(String apiName, Bundle params, ObterexCallback callback) {
        String[] parts = apiName.split("\\.");
        if (parts == null || parts.length != 2) {
            KGLog.e(LOG_TAG, "Error in callApi(), invalid api name: " + parts);
            callback.onError(ObterexError.ReflectionError);
            return;
        }
        String moduleName = parts[0].toLowerCase();
        String methodName = parts[1];
        if (!ObterexSdk.isModuleEnabled(moduleName)) {
            KGLog.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            callback.onError(ObterexError.ReflectionError);
            return;
        }
        try {
            BaseModule module = ObterexSdk.enabledModules.get(moduleName);
            // The module receives the callback itself, so reporting success is up to the invoked
            // method.
            ReflectionUtils.invokeInstanceMethod(module, methodName,
                    new Class[]{Bundle.class, ObterexCallback.class}, params, callback);
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[ObterexSdk|callApi]", e);
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /**
     * 新用户创建上报函数
     * 创建新用户时，需要执行此函数。
     *
     * @param userId 新用户 id。
     */
    public static void logNewUser(String userId) {
        // Does not set currentUserId, unlike logUserLogin, so no pending marketing message is
        // delivered here.
        onNewUser(userId);
    }

    /**
     * 用户登入上报函数
     *
     * @param userId 用户 id。
     */
    public static void logUserLogin(String userId) {
        currentUserId = userId;
        // Delivers a marketing message captured in an earlier onStart, before modules hear of the
        // login.
        if (marketingCode != null && marketingScheme != null && marketingListener != null) {
            marketingListener.onReceiveMarketingMessage(marketingScheme, marketingCode, currentUserId);
        }

        onUserLogin(userId);
    }

    /**
     * 用户登出上报函数
     */
    public static void logUserLogout() {
        onUserLogout();
    }

    /**
     * 用户属性更新上报函数
     * 当用户属性设置或改变时，要执行此函数。
     *
     * @param userInfo 数据集合，Map集合<String，String>。
     */
    public static void logUserInfoUpdate(Map<String, String> userInfo) {
        // Updates ContextUtils and then the modules; the String overload only reaches the modules.
        onUserInfoUpdate(userInfo);
    }

    /**
     * 用户属性更新上报函数
     * 重载函数
     *
     * @param userInfo json格式的string类型数据
     */
    public static void logUserInfoUpdate(String userInfo) {
        // Invalid JSON is logged and dropped, and no module is notified.
        onUserInfoUpdate(userInfo);
    }

    /**
     * 支付上报函数
     * 上报支付事件时，执行此函数。
     *
     * @param orderId   订单id
     * @param productId 商品id
     * @param currency  支付货币
     * @param params    额外信息
     */
    public static void logPayment(String orderId, String productId, String currency, JSONObject params) {
        onPayment(orderId, productId, currency, params);
    }

    /**----------------------------------数据上报函数--------------------------------*/

    private static void onNewUser(final String userId) {
        // 开始新 session
        ContextUtils.startSession(userId);

        // 开启所有等待中的模块
        try {
            // Enables every login-gated module. An exception from any of them skips the onNewUser
            // broadcast below, because it sits inside the same try.
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }

            KGLog.i(LOG_TAG, "Enabled modules: ", enabledModules.keySet());

            enabledModules.onNewUser(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onUserLogin(String userId) {
        // 开始新 session
        ContextUtils.startSession(userId);

        // 开启所有等待中的模块
        try {
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }

            KGLog.i(LOG_TAG, "Enabled modules: ", enabledModules.keySet());
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[ObterexSdk|onUserLogin]", e);
        } finally {
            // Placed in finally, so modules hear of the login even when enabling a pending module
            // fails.
            enabledModules.onUserLogin(userId);
        }
    }

    private static void onUserLogout() {
        // Modules are notified before the session ends, so they still see the current session.
        enabledModules.onUserLogout();
        // 结束当前 session
        ContextUtils.endSession();
    }

    private static void onUserInfoUpdate(Map<String, String> userInfo) {
        // ContextUtils is updated before the modules, so modules reading context see the new
        // values.
        ContextUtils.onUserInfoUpdate(userInfo);

        enabledModules.onUserInfoUpdate(userInfo);
    }

    private static void onUserInfoUpdate(String userInfoJson) {
        KGLog.i(LOG_TAG, "onUserInfoUpdate userInfoJson: ", userInfoJson);
        try {
            JSONObject userInfo = new JSONObject(userInfoJson);
            enabledModules.onUserInfoUpdate(userInfo);
        } catch (JSONException e) {
            KGLog.w(LOG_TAG, "onUserInfoUpdate parse failed", e);
        }
    }

    private static void onPayment(String orderId, String productId, String currency, JSONObject params) {
        enabledModules.onPayment(orderId, productId, currency, params);
    }

    /**----------------------------------Lifecycle--------------------------------*/

    /**
     * onStart 函数
     * 在 Activity 的 onStart() 函数中被调用，通知 SDK 界面从后台主动进入前台中。
     *
     * @param activity 当前 Activity
     */
    public static void onStart(Activity activity) {
        KGLog.i(LOG_TAG, "Obterex sdk onStart()");

        try {
            // Clears every notification the app is showing whenever it comes to the front; a
            // failure is only logged.
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[ObterexSdk|onStart]==> notificationManager cancelAll failed", e);
        }

        Uri data = activity.getIntent().getData();
        if (data != null) {
            String dataString = data.toString();
            String schemeString = data.getScheme();
            String queryString = data.getQuery();
            KGLog.i("ObterexSdk", "OnStart ObterexSdk install get intent data = " + dataString + " Scheme = " + schemeString + " Query = " + queryString);
            // The scheme is stored even when the URI carries no code.
            if (schemeString != null) {
                marketingScheme = schemeString;
            }
            // Matching is by substring, so a pair like "promocode=X" also counts. Values are not
            // URL-decoded, the text after the first '=' up to any second '=' is taken, and the
            // last match wins: "code=1&code=2" sets "2".
            if (queryString != null && queryString.contains("code")) {
                String[] params = queryString.split("&");
                for (int i = 0; i < params.length; i++) {
                    KGLog.i("ObterexSdk", "OnStart ObterexSdk query = ", params[i]);
                    if (params[i].contains("code")) {
                        String[] keyAndValue = params[i].split("=");
                        if (keyAndValue.length > 1) {
                            KGLog.i("ObterexSdk", "OnStart ObterexSdk code = ", keyAndValue[1]);
                            marketingCode = keyAndValue[1];
                        }
                    }
                }
            }
        }
        // Delivered only once a user is logged in; otherwise logUserLogin delivers it later.
        if (marketingCode != null && marketingScheme != null) {
            KGLog.i("ObterexSdk", "onStart ObterexSdk marketingCode = " + marketingCode + " marketingScheme = " + marketingScheme);
            if (currentUserId != null && marketingListener != null) {
                marketingListener.onReceiveMarketingMessage(marketingScheme, marketingCode, currentUserId);
            }
        }

        // The Activity and session id are set immediately, while the modules' onStart waits for
        // installation.
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.createSessionId();
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onStart();
            }
        });
    }

    private static void androidDeepLinkOperation(Intent intent) {
        KGLog.i(LOG_TAG, "ObterexSdk androidDeepLinkOperation intent data =  ", intent.getDataString());
        // A null data string is stored as well, replacing the previously recorded link.
        String deepLinkUrl = intent.getDataString();
        currentIntentDataString = deepLinkUrl;
        if (deepLinkUrl != null && deepLinkURLListener != null) {
            deepLinkURLListener.OnReceiveDeepLinkURL(deepLinkUrl);
        }
    }

    /**
     * onResume 函数
     * 在 Activity 中被调用，通知 SDK 界面开始或恢复运行。
     *
     * @param activity 当前 Activity
     */
    public static void onResume(final Activity activity) {
        KGLog.i(LOG_TAG, "Obterex sdk onResume()");
        // Reads the Activity's current intent, so the same link is delivered again on every
        // resume.
        androidDeepLinkOperation(activity.getIntent());
        ContextUtils.setCurrentActivity(activity);
        KGTools.init(activity);
        // The foreground flag must be true before checkScreenOrientation, which returns at once
        // while it is false.
        ContextUtils.setIsAppInForeground(true);
        checkScreenOrientation(activity);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onResume();
            }
        });
    }

    // 前台时强制横屏，直到屏幕方向变为横屏
    private static void checkScreenOrientation(final Activity activity) {
        // Re-checks every 100 ms until the device reports landscape or the app leaves the
        // foreground. onPause clears the foreground flag, which ends the loop.
        // nor while a portrait page of the SDK's (the community) asks that it be left alone
        if (!ContextUtils.getIsAppInForeground() || SPUtil.getBool(activity, KGH5View.IGNORE_CHECK_ORIENTATION, false)) {
            return;
        }
        // Once the configuration reports landscape, no request is made and nothing more is posted,
        // which ends the loop.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            KGLog.i(LOG_TAG, "ObterexSdk check screen orientation");
            // Sensor landscape allows either landscape direction.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ContextUtils.getIsAppInForeground()) {
                        return;
                    }
                    // Re-checks the current Activity, which may differ from the one first passed
                    // in if another Activity has resumed since.
                    checkScreenOrientation(ContextUtils.getCurrentActivity());
                }
            }, 100);
        }
    }

    /**
     * onPause 函数
     * 在 Activity 中被调用，通知SDK从前台主动转到到后台运行。
     *
     * @param activity 当前 Activity
     */
    public static void onPause(Activity activity) {
        KGLog.i(LOG_TAG, "Obterex sdk onPause()");
        ContextUtils.setCurrentActivity(activity);
        // Clearing this flag stops any pending orientation re-check.
        ContextUtils.setIsAppInForeground(false);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onPause();
            }
        });
    }

    /**
     * onStop 函数
     * 在 Activity 中被调用，通知 SDK 停止运行，由前台运行状态完全进入后台运行状态。
     *
     * @param activity 当前 Activity
     */
    public static void onStop(Activity activity) {
        KGLog.i(LOG_TAG, "Obterex sdk onStop()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onStop();
                // Cleared after the modules' onStop, inside the job, so before installation this
                // is deferred as well.
                ContextUtils.clearSessionId();
            }
        });
    }

    /**
     * onDestroy 函数
     * 在 Activity 中被调用，通知 SDK 结束运行。
     *
     * @param activity 当前 Activity
     */
    public static void onDestroy(Activity activity) {
        KGLog.i(LOG_TAG, "Obterex sdk onDestroy()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onDestroy();
            }
        });
    }

    /**
     * 在 Activity 中被调用，系统回调该函数返回 requestCode 的响应
     *
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        KGLog.i(LOG_TAG, "onActivityResult()");
        // The Activity is recorded at once, while the final request code, result code and data are
        // captured for the deferred job.
        ContextUtils.setCurrentActivity(activity);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * 处理新 Intent 中的 deep link
     *
     * @param intent
     */
    public static void onNewIntent(Intent intent) {
        KGLog.i(LOG_TAG, "Obterex sdk onNewIntent()");
        // Updates the stored link and notifies the listener. onResume then reads
        // activity.getIntent(), so unless the Activity calls setIntent, the older link replaces
        // this one on the next resume.
        androidDeepLinkOperation(intent);
    }

    /**
     * 将 InstallReferrer 广播转发给已启用的模块
     *
     * @param context
     * @param intent
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        KGLog.i(LOG_TAG, "onInstallReferrerReceiver()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                // context and intent are captured so the broadcast can be replayed after
                // installation.
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    /**
     * A null job is ignored; once installed, the job runs synchronously on the calling thread.
     */
    private static void runOrDelay(JobQueue.Job job) {
        if (job != null) {
            if (isSdkInstalled()) {
                job.run();
            } else {
                jobQueue.add(job);
            }
        }
    }

    private static void runJobsInQueue() {
        if (!isSdkInstalled()) {
            return;
        }
        // Polls until the queue returns null; called only from install's success path, after
        // sdkInstalled is set.
        while (true) {
            JobQueue.Job job = jobQueue.poll();
            if (job != null) {
                job.run();
            } else {
                break;
            }
        }
    }

    public static String getVersionInfo(Context context) {
        try {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when the resource is absent; getString(0) then throws
            // Resources.NotFoundException, which the catch turns into null.
            int resourceId = context.getResources().getIdentifier("fp_versionInfo", "string", packageName);
            String version = context.getString(resourceId);
            KGLog.i(LOG_TAG, "versionInfo: ", version);
            return version;
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[ObterexSdk|getVersionInfo]", e);
            return null;
        }
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * fp 支持的语言
     */
    public static enum ObterexLanguage {
        /**
         * getLanguageCode maps each constant to the code passed to KGTools.setLang.
         */
        Arabic,
        Dutch,
        English,
        French,
        German,
        Indonesian,
        Italian,
        Japanese,
        Korean,
        Norwegian,
        Polish,
        Portuguese,
        Russian,
        SimplifiedChinese,
        Spanish,
        Swedish,
        Thai,
        TraditionalChinese,
        Turkish
    }

    /**
     * Set by obterexSDKInit and merged into by obterexSdkDataUpdate. JsonUtil.put receives it even
     * while it is still null.
     */
    public static JSONObject fpUserCenter = null;
}
