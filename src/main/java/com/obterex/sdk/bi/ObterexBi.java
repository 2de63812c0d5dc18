/*
 * Collects BI analytics for the SDK as a single shared module. initialize builds a BiEventQueue
 * from the settings already held on ObterexSdk, or else from the module's JSON config. The trace
 * methods wrap data into event objects whose trace() records them, or pass action logs to the
 * queue directly. Lifecycle callbacks record session start and end, restore and save the queue
 * around resume and pause, and flush it on stop. Monitoring logs skip the queue and are posted
 * straight to the log server with an MD5 signature, while the advertising ID is fetched on a
 * background thread and cached in memory and local storage.
 */
package com.obterex.sdk.bi;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiFinancePaymentEvent;
import com.obterex.sdk.bi.events.BiFinanceTransactionEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {
    private static final String LOG_TAG = ObterexBi.class.getSimpleName();
    /**
     * Created eagerly and shared by every caller; the constructor is private, so getInstance is
     * the only way to reach the module.
     */
    private static final ObterexBi instance = new ObterexBi();
    /**
     * Set only through setInstallSource and read back only through getInstallSource here.
     */
    private String installSource;
    /**
     * Stays null until initialize succeeds; every method here that touches it checks for null
     * first, so calls made before then are dropped silently.
     */
    private BiEventQueue eventQueue;
    /**
     * Written from the background lookup thread: null means not fetched yet, and "error" means the
     * lookup threw.
     */
    private String googlePlayAdId;
    /**
     * Local storage key under which the ad ID is persisted, so a later run can return it before
     * its own lookup finishes.
     */
    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";


    private ObterexBi() {
        // MAX_LOOP_ID is final and gets its only value, 30, here.
        MAX_LOOP_ID = 30;
    }

    public static ObterexBi getInstance() {
        return instance;
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        if(isModuleInitialized())
            return;

        String appTag;
        String appKey;

        String version;
        String server;
        int cacheThreshold;
        //已通过 sdk 初始化,则直接获取 sdk 参数
        if(null != ObterexSdk.biAppTag && null != ObterexSdk.biAppKey && null != ObterexSdk.biLogServerUrl){
            KGLog.i(LOG_TAG,"BI Module initialize with obterexSDKInit");
            try {
                appTag = ObterexSdk.biAppTag;
                appKey = ObterexSdk.biAppKey;
                version = "2.0";
                server = ObterexSdk.biLogServerUrl;
                cacheThreshold = 1;

                // Starts the ad ID lookup before the queue exists; it finishes asynchronously, so
                // nothing here waits for it.
                initializeGooglePlayAdId();

                eventQueue = new BiEventQueue(appTag, appKey, version, server, cacheThreshold);

                this.moduleConfig = moduleConfig;
                moduleInitialized = true;

                LocalStorageUtils.save("CONTEXT_UTILS_BI_APP_TAG", appTag);
            }  catch (Exception e) {
                e.printStackTrace();
                KGLog.e(LOG_TAG, "BI Module initialize failed");
            }
        }else{
            //否则走 fpcs 模块配置的初始化
            KGLog.i(LOG_TAG,"BI Module initialize with fpcs");
            try {
                appTag = moduleConfig.getString("bi_app_tag");
                appKey = moduleConfig.getString("bi_app_key");
                version = moduleConfig.getString("data_version");
                server = moduleConfig.getString("log_server_url");
                // cache_threshold is optional and defaults to 1; the other four keys make
                // getString throw JSONException when missing.
                cacheThreshold = moduleConfig.has("cache_threshold") ? moduleConfig.getInt("cache_threshold") : 1;

                initializeGooglePlayAdId();

                eventQueue = new BiEventQueue(appTag,appKey,version,server,cacheThreshold);

                this.moduleConfig = moduleConfig;
                // The flag is set only after the queue is built, so a throw on any earlier line
                // leaves the module uninitialized.
                moduleInitialized = true;

                //给  sdk 初始化的变量赋值, sdk bi log 取到
                ObterexSdk.biAppTag = appTag;
                ObterexSdk.biAppKey = appKey;
                ObterexSdk.biLogServerUrl = server;
                LocalStorageUtils.save("CONTEXT_UTILS_BI_APP_TAG", appTag);
            }  catch (Exception e) {
                e.printStackTrace();
                KGLog.e(LOG_TAG, "BI Module initialize failed");
            }
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Does nothing before a successful initialize.
     */
    public void flush() {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    public String getInstallSource() {
        return this.installSource;
    }

    public void traceEvent(BiBaseEvent biBaseEvent) {
        if (eventQueue != null) {
            eventQueue.add(biBaseEvent);
        }
    }



    public void traceAction(String actionName, String ext){
        // The properties object is built before the report flag is checked, so it is created even
        // when the action is dropped.
        JSONObject propertiesInfo = new BiBaseEvent("", EventTag.Action).getProperties();
        // When isBiActionLogReport is false the method returns without queuing. Any exception
        // while building the record, such as ext not being JSON object text, is caught and logged,
        // and the action is lost.
        KGLog.i(LOG_TAG, "[traceAction] isBiActionLogReport: ", ObterexSdk.isBiActionLogReport);
        if (!ObterexSdk.isBiActionLogReport) {
            KGLog.w("[sdk-log-bi]", "[ObterexBi|traceAction]==> ObterexSdk.isBiActionLogReport is false");
            return;
        }
        try {
            KGLog.i("[sdk-log-bi]", "[ObterexBi|traceAction]");
            JSONObject action = new JSONObject();
            action.put("event", "action");
            action.put("action_name", actionName);
            UserInfo currentUser = ContextUtils.getCurrentUser();
            String fpid = currentUser == null ? null : currentUser.getUid();
            // A missing user or empty uid is sent as the literal string "null", not as a JSON
            // null.
            if (fpid == null || fpid.isEmpty()){
                action.put("user_id", "null");
            }else {
                action.put("user_id", fpid);
            }

            action.put("session_id", ContextUtils.getSessionId());
            long timestamp = SystemUtil.getAppLiveTime();
            // A positive app live time is used as ts. Otherwise the local clock in milliseconds is
            // stored as a string, and ts_from is set to "from_local" to mark it.
            if (timestamp > 0L){
                action.put("ts", timestamp);
            }else {
                action.put("ts", timestamp > 0L ? timestamp: "" + System.currentTimeMillis());
                action.put("ts_from", "from_local");
            }
            if (ext != null){
                // ext must parse as a JSON object; text such as "[]" or "abc" throws
                // JSONException, which the catch below turns into a log line.
                action.put("ext", new JSONObject(ext));
            }

            action.put("properties", propertiesInfo);
            KGLog.i(LOG_TAG, "ObterexBi action log = " + action.toString());
            if (eventQueue != null){
                eventQueue.addActionLog(action.toString());
            }
        }catch (Exception e){
            KGLog.e("[sdk-log-bi]", "[ObterexBi|traceAction]==> build action attributes failed",e);
        }

    }

    public void traceRawEvent(JSONObject jsonObject) {
        if (eventQueue != null) {
            // The object is sent as its string form under the Custom tag with no wrapping; a null
            // jsonObject throws NullPointerException here once the queue exists.
            eventQueue.add(EventTag.Custom, jsonObject.toString());
        }
    }

    /**
     * Public counters that only grow: customLoopId for custom events and kpiLoopId for KPI and
     * finance events. Each is bumped just before its event is traced and is never reset in this
     * class.
     */
    public int customLoopId = 0;
    public int kpiLoopId = 0;
    public final int MAX_LOOP_ID;
    /**
     * Maps four reserved names to KPI events and treats any other name as custom. For example,
     * "level_up" leaves eventKind at -1 and becomes a Custom-tagged BiCustomEvent carrying
     * jsonInfo. jsonInfo is ignored for session_start, session_end and new_user.
     */
    public void traceEvent(String eventName, JSONObject jsonInfo){
        int eventKind = -1;
        // Switching on a String throws NullPointerException when eventName is null.
        switch (eventName){
            case "session_start":
                eventKind = 0;
                break;
            case "session_end":
                eventKind = 1;
                break;
            case "new_user":
                eventKind = 2;
                break;
            case "payment":
                eventKind = 3;
                break;
        }

        switch (eventKind){
            case -1:
                //traceCustomEvent
                customLoopId++;
                BiBaseEvent customEvent = new BiCustomEvent(eventName, EventTag.Custom, jsonInfo);
                customEvent.trace();
                break;
            case 0:
                //traceKPISessionStart
                kpiLoopId++;
                BiBaseEvent kpiSessionStartEvent = new BiKpiSessionStartEvent();
                kpiSessionStartEvent.trace();
                break;
            case 1:
                //traceKPISessionEnd
                kpiLoopId++;
                BiBaseEvent kpiSessionEndEvent = new BiKpiSessionEndEvent();
                kpiSessionEndEvent.trace();
                break;
            case 2:
                //traceKPINewUser
                kpiLoopId++;
                BiBaseEvent kpiNewUserEvent = new BiKpiNewUserEvent();
                kpiNewUserEvent.trace();
                break;
            case 3:
                //traceKPIPayment
                //traceFinancePayment
                kpiLoopId++;
                // "payment" produces two events with the same name and data, one tagged Core and
                // one Finance, but bumps kpiLoopId only once.
                BiBaseEvent kpiCustomEvent = new BiCustomEvent(eventName, EventTag.Core, jsonInfo);
                kpiCustomEvent.trace();
                BiBaseEvent financeCustomEvent = new BiCustomEvent(eventName, EventTag.Finance, jsonInfo);
                financeCustomEvent.trace();
                break;
        }
    }

    /**
     * Builds a monitoring envelope, with status forced to "failure" and device fields inside
     * details, and sends it. Caller keys are merged only when absent, so fixed fields win. For
     * example, {"status":"ok","code":5} keeps status "failure" and adds code as the string "5",
     * because optString converts values. Any exception is logged as a warning.
     */
    public void traceMonitoringLog(String eventName, String jsonMsgInfo){
        try {
            JSONObject callerInfo = JsonUtil.buildJSONObject(jsonMsgInfo);
            String fpid = null;
            String gameUserId = null;
            UserInfo userInfo = ContextUtils.getCurrentUser();
            if (userInfo != null){
                fpid = userInfo.getUid();
                gameUserId = userInfo.getGameUserId();
            }

            // Joins version name and code with a dot; name "1.2" and code 7 give "1.2.7".
            String appVersion = DeviceUtils.getGameVersionName(KGTools.getActivity()) + "." + DeviceUtils.getGameVersionCode(KGTools.getActivity());
            JSONObject msgInfo = new JSONObject();
            JsonUtil.put(msgInfo,"status", "failure");
            JsonUtil.put(msgInfo, "game_id", ContextUtils.getGameId());
            JsonUtil.put(msgInfo, "lang", KGTools.getProperties("lang"));
            JsonUtil.put(msgInfo, "sdk_version", "1.0");
            JsonUtil.put(msgInfo, "os", DeviceUtils.getOsName());
            JsonUtil.put(msgInfo, "os_version", DeviceUtils.getOsVersion());
            JsonUtil.put(msgInfo, "user_id", gameUserId);
            JsonUtil.put(msgInfo, "device_type", DeviceUtils.getDeviceName());
            JsonUtil.put(msgInfo, "app_version", appVersion);


            Iterator<String> iterator = callerInfo.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                String value = callerInfo.optString(key);
                if(!msgInfo.has(key)){
                    JsonUtil.put(msgInfo, key, value);
                }
            }

            JSONObject jsonLog = new JSONObject();
            // The app_id comes from BiEventQueue's static getter, not from ObterexSdk.
            JsonUtil.put(jsonLog, "app_id", BiEventQueue.getAppTag());
            JsonUtil.put(jsonLog, "data_version", "1.0");
            JsonUtil.put(jsonLog, "log_source", "sdk");
            JsonUtil.put(jsonLog, "event", eventName);
            JsonUtil.put(jsonLog, "event_ts", SystemUtil.getAppLiveTime());
            JsonUtil.put(jsonLog, "fpid", fpid);
            JsonUtil.put(jsonLog, "details", msgInfo);

            traceMonitoringLog(jsonLog.toString());
        } catch (Exception e) {
            KGLog.w("ObterexBiWrapper", e.getMessage());
        }
    }

    /**
     * Needs all three SDK settings and a non-empty message; otherwise it logs and drops the
     * message. The tag gets ".eagle" appended, and the signature is the MD5 of tag, timestamp and
     * key joined by colons. For example, tag "game" signs "game.eagle:<millis>:<key>", using the
     * same timestamp sent in the URL. The request carries one record, and both callbacks only log,
     * so a failed send is not retried.
     */
    private void traceMonitoringLog(String jsonMsg){
        if(null == ObterexSdk.biLogServerUrl || null == ObterexSdk.biAppTag || null == ObterexSdk.biAppKey || null ==  jsonMsg || jsonMsg.isEmpty()){
            KGLog.e("ObterexBiWrapper", "traceLog can't start work !");
            return;
        }
        try {
            String appTag = ObterexSdk.biAppTag + ".eagle";
            String timestamp = "" + System.currentTimeMillis();
            String sign = DeviceUtils.md5(String.format("%s:%s:%s", appTag, timestamp, ObterexSdk.biAppKey));

            String url = ObterexSdk.biLogServerUrl + "?tag=" + appTag + "&timestamp=" + timestamp + "&num=1&signature=" + sign;
            KGLog.i("ObterexBiWrapper", "traceLog: url = " + url + "  message = " + jsonMsg);
            NetworkUtils.add(new ObterexStringRequest(url, jsonMsg, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    KGLog.i("ObterexBiWrapper", "traceLog: success response = " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    KGLog.e("ObterexBiWrapper", "traceLog: error = " + error.getMessage());
                }
            }));
        }catch(Exception e){
            KGLog.e("ObterexBiWrapper", "traceLog exception");
            e.printStackTrace();
        }
    }

    /**
     * Traces an SDK log message as a custom "sdk_log" event when SDK logging is enabled.
     */
    public void traceSDKLogEvent(SDKLogLevel sdkLogLevel, String msgInfo){
        // The whole method is gated on ObterexSdk.sdkLog; when that flag is off, nothing is built
        // or counted.
        if (!ObterexSdk.sdkLog) {
            return;
        }
        JSONObject logInfo = new JSONObject();
        try {
            // A null level or message is simply left out of logInfo, so the event can carry an
            // empty object.
            if (sdkLogLevel != null) {
                logInfo.put("log_level", sdkLogLevel.getSDKLogLevelName());
            }
            if (msgInfo != null) {
                logInfo.put("log_message", msgInfo);
            }
            customLoopId++;
            BiBaseEvent customEvent = new BiCustomEvent("sdk_log", EventTag.Custom, logInfo);
            customEvent.trace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Log levels whose report name is the constant name lowercased; getSDKLogLevelName returns
     * "warning" for warning.
     */
    public enum SDKLogLevel{
     info,
     warning,
     error;
     public String getSDKLogLevelName(){
         return name().toLowerCase();
     }
    }

    /**
     * Passes every argument through unchanged as strings to a finance transaction event and counts
     * it as a KPI event.
     */
    public void traceTransaction(String transactionId, String transactionScene, String productId, String tradeAmount, String uniCurrency, String currency, String quantity, String gateway){
        kpiLoopId++;
        BiFinanceTransactionEvent biFinanceTransactionEvent = new BiFinanceTransactionEvent(transactionId, transactionScene, productId, tradeAmount, uniCurrency, currency, quantity, gateway);
        biFinanceTransactionEvent.trace();
    }

    /**
     * Records a KPI new-user event; the game user id argument is not put into the event here.
     */
    @Override
    public void onNewUser(String gameUserId) {
        //traceObterexNewUser
        kpiLoopId++;
        BiKpiNewUserEvent newUserEvent = new BiKpiNewUserEvent();
        newUserEvent.trace();
    }

    /**
     * Traces a session start, then an "eas_report" custom event holding whichever of email,
     * social_type and social_id are non-null. If all three are null, the report is sent with an
     * empty object. Exceptions are printed, not rethrown.
     */
    @Override
    public void onUserLogin(String gameUserId) {
        kpiLoopId++;
        BiKpiSessionStartEvent sessionStartEvent = new BiKpiSessionStartEvent();
        sessionStartEvent.trace();

        UserInfo currentUser = ContextUtils.getCurrentUser();

        try {
            JSONObject data = new JSONObject();

            if (currentUser.getEmail() != null) {
                data.put("email", currentUser.getEmail());
            }
            if (currentUser.getAccountType() != null) {
                data.put("social_type", currentUser.getAccountType());
            }
            if (currentUser.getSocialId() != null) {
                data.put("social_id", currentUser.getSocialId());
            }

            customLoopId++;
            BiCustomEvent biCustomEvent = new BiCustomEvent("eas_report", data);
            biCustomEvent.trace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Intentionally empty: user info updates produce no BI event.
     */
    @Override
    public void onUserInfoUpdate(Map<String, String> userInfoMap) {

    }

    @Override
    public void onUserLogout() {
        kpiLoopId++;
        BiKpiSessionEndEvent sessionEndEvent = new BiKpiSessionEndEvent();
        sessionEndEvent.trace();
    }

    @Override
    public void onPayment(String orderId, String sku, String amount, JSONObject paymentExtra) {
        try{
            String tradeAmount = paymentExtra.getString("real_amount");
            String currency = paymentExtra.getString("real_currency");
            String uniCurrency = paymentExtra.getString("virtual_currency");
            String tranType = paymentExtra.getString("payment_type");
            kpiLoopId++;
            BiKpiPaymentEvent biKpiPaymentEvent = new BiKpiPaymentEvent(tradeAmount, currency, orderId, tranType, orderId, sku, "googleiap",uniCurrency,"","");
            biKpiPaymentEvent.trace();

            BiFinancePaymentEvent biFinancePaymentEvent = new BiFinancePaymentEvent(tradeAmount, currency, orderId, tranType, orderId, sku, "googleiap",uniCurrency,"","");
            biFinancePaymentEvent.trace();
        }catch (JSONException e){
            KGLog.e(LOG_TAG, "Failed to trace payment event");
            e.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        KGLog.d(LOG_TAG, "Obterex Bi onStart");
        if(ContextUtils.getSessionId() != null){
            //traceKPISessionStart
            kpiLoopId++;
            BiBaseEvent kpiSessionStartEvent = new BiKpiSessionStartEvent();
            kpiSessionStartEvent.trace();
        }
    }

    @Override
    public void onResume() {
        // Pairs with onPause: queued events saved on pause are restored here.
        if (eventQueue != null) {
            eventQueue.restoreAll();
        }
    }

    @Override
    public void onPause() {
        // Saves queued events so they survive the app being paused or killed.
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    @Override
    public void onStop() {
        KGLog.d(LOG_TAG, "Obterex Bi onStop");
        if(ContextUtils.getSessionId() != null){
            //traceKPISessionEnd
            kpiLoopId++;
            BiBaseEvent kpiSessionEndEvent = new BiKpiSessionEndEvent();
            kpiSessionEndEvent.trace();
            // Forces the queue to send right after the session end is traced; onDestroy traces the
            // same event but does not flush.
            flush();
        }
    }

    @Override
    public void onDestroy() {
        if(ContextUtils.getSessionId() != null){
            //traceKPISessionEnd
            kpiLoopId++;
            BiBaseEvent kpiSessionEndEvent = new BiKpiSessionEndEvent();
            kpiSessionEndEvent.trace();
        }
    }

    /**
     * Starts a lookup thread only while the cached ID is null. It calls
     * AdvertisingIdClient.getAdvertisingIdInfo and getId through reflection on the current
     * activity. A failure stores "error", which also stops later refetches.
     */
    private void initializeGooglePlayAdId() {
        KGLog.i(LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        if (googlePlayAdId == null) {
            //initialize Google Play ad ID in background
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Object adInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo", new Class<?>[] {Context.class}, ContextUtils.getCurrentActivity());
                        googlePlayAdId = (String)ReflectionUtils.invokeInstanceMethod(adInfo, "getId", null);
                        KGLog.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        KGLog.e(LOG_TAG, "Failed to retrieve Google Play advertising ID", e);
                        googlePlayAdId = "error";
                    }

                    // getId can return null, in which case nothing is saved and a later call will
                    // start another lookup.
                    if (googlePlayAdId != null) {
                        KGLog.i(LOG_TAG, "save google play ad id = " + googlePlayAdId);
                        LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                    }
                }
            });
            thread.start();
        }
    }
    /**
     * Returns the in-memory ID when present. Otherwise it starts a lookup, which rarely finishes
     * before the next check, and falls back to the value saved by an earlier run. For example, the
     * first call after launch usually returns the stored ID, or null if none was ever saved.
     */
    public String getGooglePlayAdId() {
        KGLog.i(LOG_TAG, "ObterexBi getGooglePlayAdId");
        if (googlePlayAdId == null){
            initializeGooglePlayAdId();
        }
        if (googlePlayAdId != null){
           return googlePlayAdId;
        }

        String adId = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
        KGLog.i(LOG_TAG, "get google play ad id from local = " + adId);
        return adId;
    }
}
