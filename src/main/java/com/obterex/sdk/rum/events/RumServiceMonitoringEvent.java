/*
 * Describes one service request as a RUM event. The shorter constructors chain into the longest
 * one, passing null or 0 for whatever they omit, so all fields are set in one place. There the
 * detail gets the service name, url, status, latency and sizes, plus the optional ids, times and
 * extra data.
 */
package com.obterex.sdk.rum.events;

import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of a game service: its name, url, status, latency and sizes, and optionally the target
 * user, request id, game server, start and end times and the game's extra JSON.
 */
public class RumServiceMonitoringEvent extends RumBaseEvent {

    public RumServiceMonitoringEvent(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize) {
        this(serviceName, serviceUrl, status, latency, requestSize, responseSize, null);
    }

    public RumServiceMonitoringEvent(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize, String targetUserId) {
        this(serviceName, serviceUrl, status, latency, requestSize, responseSize, targetUserId, null, null, 0, 0);
    }

    public RumServiceMonitoringEvent(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize,
                                     String targetUserId, String requestId, String gameServerId, long startTs, long endTs) {
        this(serviceName, serviceUrl, status, latency, requestSize, responseSize, targetUserId, requestId, gameServerId, startTs, endTs, null);
    }

    public RumServiceMonitoringEvent(String serviceName, String serviceUrl, String status, int latency, int requestSize, int responseSize,
                                     String targetUserId, String requestId, String gameServerId, long startTs, long endTs, String rumExtra) {
        super("service_monitoring");
        try {
            detail.put("service_name", serviceName);
            detail.put("service_url", serviceUrl);
            detail.put("http_status", status);
            detail.put("request_latency", latency);
            detail.put("request_size", requestSize);
            detail.put("response_size", responseSize);
            // Null ids drop their keys, because org.json removes a key when it is given null.
            detail.put("target_user_id", targetUserId);
            detail.put("request_id", requestId);
            detail.put("gameserver_id", gameServerId);
            // Times of 0 or below, as the shorter constructors pass, are left out instead of being
            // sent as zero.
            if (startTs > 0) {
                detail.put("request_ts", startTs);
            }
            if (endTs > 0) {
                detail.put("response_ts", endTs);
            }
            // rumExtra must be the text of a JSON object. If it does not parse, the catch below
            // logs the error, and detail keeps the fields already put.
            if (rumExtra != null && !rumExtra.isEmpty()) {
                detail.put("extra", new JSONObject(rumExtra));
            }
        } catch (JSONException e) {
            KGLog.w("RumServiceMonitoringEvent", "put detail failed", e);
        }
    }
}
