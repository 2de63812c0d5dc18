/*
 * A singleton module that feeds real-user-monitoring events into a RumEventQueue and ties that
 * queue to the app lifecycle. The queue is built in one of two ways. setRUMDefaultConfig builds it
 * and sets isRUMInit, so initialize does not build a second one; otherwise initialize builds it
 * from its JSON params. initialize also starts network-change tracking and the sampler. Each trace
 * helper builds an event and calls its trace. traceEvent adds an event only when a queue exists
 * and RumSampler accepts it. On pause the queue is saved, on resume it is restored, and on stop it
 * is flushed.
 */
package com.obterex.sdk.rum;

import android.app.Activity;
import android.os.Bundle;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.rum.events.RumAppBackgroundEvent;
import com.obterex.sdk.rum.events.RumAppForegroundEvent;
import com.obterex.sdk.rum.events.RumAppNetworkSwitchEvent;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumServiceMonitoringEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class ObterexRum extends BaseModule {

    private static final String LOG_TAG = ObterexRum.class.getSimpleName();

    private RumEventQueue eventQueue;

    private static final ObterexRum instance = new ObterexRum();

    /**
     * Set only when setRUMDefaultConfig received an id, a key and a tag.
     */
    private boolean isRUMInit = false;

    public static ObterexRum getInstance() {
        return instance;
    }

    public void setRUMDefaultConfig(Activity activity, String rum_app_id, String rum_app_key, String rum_app_tag, String rum_version, String log_server_url, int cache_threshold) {
        KGLog.i(LOG_TAG, "[setRUMDefaultConfig] logServerUrl: ", log_server_url);
        ContextUtils.initialize(activity, null, null);
        try {
            // Registers this module as enabled under "rum"; a failure is printed and setup goes
            // on.
            BaseModule rum = ObterexSdk.getModuleByName("rum");
            ObterexSdk.enabledModules.put("rum", rum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without all three of id, key and tag, no queue is built here, and initialize will read
        // its own values from its params.
        if (rum_app_id != null && rum_app_key != null && rum_app_tag != null) {
            isRUMInit = true;
            eventQueue = new RumEventQueue(rum_app_id, rum_app_tag, rum_app_key, rum_version, log_server_url, cache_threshold);
        }
    }

    @Override
    public void initialize(JSONObject params) throws Exception {
        // Once initialization has succeeded, later calls return at once.
        if (isModuleInitialized()) return;
        try {
            // When setRUMDefaultConfig already built the queue, these connection params are not
            // read at all, but the sampling config still is.
            if (!isRUMInit) {
                // getString throws on a missing key, so if any of these five is absent, the catch
                // below only logs, and no queue or sampler is set up.
                String appId = params.getString("rum_app_id");
                String appTag = params.getString("rum_app_tag");
                String appKey = params.getString("rum_app_key");
                String rumVersion = params.getString("rum_version");
                String logEndpoint = params.getString("log_server_url");
                // Without "cache_threshold" the threshold is 1, so every added event reaches the
                // queue's size check and is sent at once.
                int queueThreshold = 1 ;
                if(params.has("cache_threshold")){
                    queueThreshold = params.getInt("cache_threshold");
                }
                KGLog.i(LOG_TAG, "[ObterexRum|initialize]==> rum init, logServer: ", logEndpoint);
                eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, logEndpoint, queueThreshold);
            }
            NetworkChangeReceiver.initialize(ContextUtils.getCurrentActivity());
            JSONObject samplingConfig = params.optJSONObject("sampling");
            RumSampler.getInstance().initialize(samplingConfig);
            // moduleInitialized is set last, so a failure anywhere above lets a later initialize
            // call try again.
            moduleConfig = params;
            moduleInitialized = true;
        } catch (Exception e) {
            KGLog.e(LOG_TAG,"RUM module initialize failed");
        }
    }

    public void flush() {
        eventQueue.forceFlush();
    }

    public void traceEvent(RumBaseEvent event) {
        // The event is dropped when no queue exists yet or the sampler rejects it.
        if (null != eventQueue && RumSampler.getInstance().isEventShouldBeSent(event)) {
            eventQueue.add(event);
        }
    }

    public void traceServiceMonitoringWithBundle(Bundle bundle) {
        // Missing bundle keys give null for the strings and 0 for the numbers, per Android's
        // Bundle getters.
        KGLog.i(LOG_TAG, "ObterexRum traceServiceMonitoringWithBundle bundle = " + bundle);
        traceServiceMonitoring(
                bundle.getString("rumServiceName"),
                bundle.getString("rumServiceUrl"),
                bundle.getString("rumHttpStatus"),
                bundle.getInt("rumRequestLatency"),
                bundle.getInt("rumRequestSize"),
                bundle.getInt("rumResponseSize"),
                bundle.getString("rumTargetUserId"),
                bundle.getString("rumRequestId"),
                bundle.getString("rumGameServerId"),
                bundle.getLong("rumRequestTs"),
                bundle.getLong("rumResponseTs")
        );
    }

    public void traceServiceMonitoring(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize) {
        RumServiceMonitoringEvent event = new RumServiceMonitoringEvent(
                serviceName, serviceUrl, status, latency, requestSize, responseSize);
        event.trace();
    }

    public void traceServiceMonitoring(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize, String targetUserId) {
        RumServiceMonitoringEvent event = new RumServiceMonitoringEvent(
                serviceName, serviceUrl, status, latency, requestSize, responseSize, targetUserId);
        event.trace();
    }

    public void traceServiceMonitoring(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize, String targetUserId, String requestId, String gameServerId, long startTs, long endTs) {
        RumServiceMonitoringEvent event = new RumServiceMonitoringEvent(
                serviceName, serviceUrl, status, latency, requestSize, responseSize, targetUserId,
                requestId, gameServerId, startTs, endTs);
        event.trace();
    }

    public void traceServiceMonitoring(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize, String targetUserId, String requestId, String gameServerId, long startTs, long endTs, String rumExtra) {
        RumServiceMonitoringEvent event = new RumServiceMonitoringEvent(
                serviceName, serviceUrl, status, latency, requestSize, responseSize, targetUserId,
                requestId, gameServerId, startTs, endTs, rumExtra);
        event.trace();
    }

    public void onNetworkChange(String lastNetwork, String network) {
        KGLog.i(LOG_TAG, "Network changed: " + lastNetwork + "-->" + network);
        RumAppNetworkSwitchEvent event = new RumAppNetworkSwitchEvent(lastNetwork, network);
        event.trace();
    }

    @Override
    public void onPause() {
        // The background event is traced before the queue is saved to storage and cleared.
        if (eventQueue != null) {
            new RumAppBackgroundEvent().trace();
            eventQueue.save();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Stored events are re-added before the foreground event is traced; re-adding can
            // itself trigger a send once the threshold is reached.
            eventQueue.restore();
            new RumAppForegroundEvent().trace();
        }
    }

    @Override
    public void onStop() {
        // Stopping sends whatever is still queued.
        if (eventQueue != null) {
            flush();
        }
    }

}
