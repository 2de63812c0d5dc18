/*
 * Wraps the analytics agent. init configures FunLogAgent and reports a launch, and the lifecycle
 * methods forward to its core component once init has run. traceEvent and traceCustomEvent route
 * each event either to a dedicated core call or to generic tagged tracing. Core events pull user
 * and game details from FPXData at the moment they are traced, so that data should be filled
 * before "login" or "onGameStart" is sent.
 */
package com.obterex.sdk.fpx.core.log_agent;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.device.fingerprint.FPDeviceFinger;
import com.obterex.sdk.bi.FPLogAgentConfig;
import com.obterex.sdk.bi.FunLogAgent;
import com.obterex.sdk.fpx.core.FPXInternal;
import com.obterex.sdk.fpx.core.data.FPXData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FPXLogAgent {
    /**
     * Set only at the end of init and never reset here; onResume and onStop do nothing while it is
     * false.
     */
    private boolean isInit = false;
    private static final int MAX_SIZE = 5000;

    /**
     * The holder class gives a lazily created singleton: the JVM initializes it on the first
     * getInstance call.
     */
    private static class InstanceImpl {
        private static final FPXLogAgent mInstance = new FPXLogAgent();
    }

    private FPXLogAgent() {}

    public static FPXLogAgent getInstance() {
        return FPXLogAgent.InstanceImpl.mInstance;
    }

    public void init(String appId, String appKey, String url, String pkgChannel) {
        FunLog.i("[FPXLogAgent|init] appId:[{0}], appKey:[{1}], url:[{2}]", appId, appKey, url);

        FPLogAgentConfig config = new FPLogAgentConfig();
        config.setLogAgentAppId(appId);
        config.setLogAgentAppKey(appKey);
        config.setLogAgentUrl(url);
        config.setLogAgentMaxSize(MAX_SIZE);
        config.setLogAgentHeartbeatInterval(60000);
        config.setLogAgentReportSize(50);
        config.setLogAgentReportTime(5000);
        config.setPkgChannel(pkgChannel);

        // Uses the context held by FPXInternal, so that context must be available before init is
        // called.
        FunLogAgent.getInstance().init(FPXInternal.getInstance().getContext(), config);
        isInit = true;

        // Sending "launch" through the normal route reaches the core launch call. Because isInit
        // is already set, the launch is traced only after the agent is configured.
        FPXLogAgent.getInstance().traceEvent("launch", new ConcurrentHashMap<>());
    }

    public void onResume() {
        if (isInit) {
            FunLogAgent.getInstance().getCoreComponent().onResume();
        }
    }

    public void onStop() {
        if (isInit) {
            FunLogAgent.getInstance().getCoreComponent().onStop();
        }
    }

    /**
     * Unlike onResume and onStop, this is not gated by isInit.
     */
    public void attachAppsFlyerID(String appsFlyerId) {
        FunLogAgent.getInstance().attachAppsFlyers(appsFlyerId);
    }

    public void traceEvent(String eventName, Map<String, Object> properties) {
        // Always uses tag "core", but the tag matters only for names that fall through to the
        // default branch.
        FunLog.i("[FPXLogAgent|traceEvent] eventName:[{0}], tag:[{1}]", eventName, "core");
        this.switchEvent("core", eventName, properties);
    }

    public void traceCustomEvent(String tag, String eventName, Map<String, Object> properties) {
        FunLog.i("[FPXLogAgent|traceEvent] eventName:[{0}], tag:[{1}]", eventName, tag);
        this.switchEvent(tag, eventName, properties);
    }

    private void switchEvent(String tag, String eventName, Map<String, Object> properties) {
        Map<String, Object> coreProperties = new ConcurrentHashMap<>();
        // ConcurrentHashMap rejects null values, which is why a null device id is replaced by an
        // empty string.
        coreProperties.put("fp_device_id", FPDeviceFinger.getFpDeviceId() == null ? "" : FPDeviceFinger.getFpDeviceId());
        switch (eventName) {
            case "launch":
                FunLogAgent.getInstance().getCoreComponent().launch();
                break;
            case "login":
                // Login reads the user id, creation time and new-user flag from FPXData; the
                // properties argument is not used in this branch.
                coreProperties.put("fpid_create_ts", FPXData.getInstance().getUserData().userIdCreateTs);
                FunLogAgent.getInstance().getCoreComponent().login(FPXData.getInstance().getUserData().userId, coreProperties,
                        FPXData.getInstance().getUserData().isNew);
                break;
            case "onGameStart":
                coreProperties.put("game_session_id", FPXData.getInstance().getGameData().sessionId);
                coreProperties.put("game_uid", FPXData.getInstance().getGameData().roleId);
                coreProperties.put("gameserver_id", FPXData.getInstance().getGameData().serverId);
                coreProperties.put("fpid_create_ts", FPXData.getInstance().getGameData().createTimeTs);
                coreProperties.put("fpid", FPXData.getInstance().getGameData().fpId);
                FunLogAgent.getInstance().getCoreComponent().onGameStart(coreProperties);
                break;
            case "onGameStop":
                FunLogAgent.getInstance().getCoreComponent().onGameStop();
                break;
            case "pay":
                // Sends an empty map, so the caller's properties are not forwarded for "pay".
                FunLogAgent.getInstance().getCoreComponent().pay(new ConcurrentHashMap<>());
                break;
            default:
                // Only this branch uses the caller's tag and properties, and it leaves out
                // coreProperties, including fp_device_id. For example,
                // traceCustomEvent("shop","buy",p) lands here, while
                // traceCustomEvent("shop","login",p) goes to the core login call regardless of
                // tag.
                FunLogAgent.getInstance().traceEvent(tag, eventName, properties);
        }
    }


}
