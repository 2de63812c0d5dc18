/*
 * Collects analytics events in one process-wide queue and uploads them from a single background
 * thread. add turns each call into a JSON line stamped with the app id, the time, the session id,
 * the last user id and the AppsFlyer id. flush drains the queue in batches through post, which
 * signs each request. init must run first: before it, add drops events, and sendNow and onResume
 * do nothing because there is no executor. The single-thread executor runs the timed flush, the
 * immediate flushes and the heartbeat adds one at a time, so two uploads never overlap.
 */
package com.obterex.sdk.bi;

import android.content.Context;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.obterex.sdk.utils.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Log agent of the fpx platform. Events are kept in order (at most maxSize, the oldest dropped) and
 * posted to the log server every reportTime ms, reportSize at a time:
 * {@code POST url?app_id=&timestamp=&num=&sign=md5(app_id:timestamp:app_key)}, one JSON event a line.
 * A batch the server refuses stays queued. The core component's events are sent at once.
 */
public final class FunLogAgent {
    private static final FunLogAgent sInstance = new FunLogAgent();
    /**
     * Pending events as JSON text, oldest first. Every access locks the list itself, because add
     * runs on the callers' threads while flush runs on the executor.
     */
    private final LinkedList<String> mQueue = new LinkedList<>();
    private final CoreComponent mCoreComponent = new CoreComponent();
    /**
     * Random per instance, so all events from this process share one session id.
     */
    private final String mSessionId = UUID.randomUUID().toString();
    private ScheduledExecutorService mExecutor;
    private ScheduledFuture<?> mHeartbeat;
    private FPLogAgentConfig mConfig;
    private String mPackageName;
    private String mAppsFlyerId = "";
    private String mUserId = "";

    private FunLogAgent() {}

    public static FunLogAgent getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context, FPLogAgentConfig config) {
        mConfig = config;
        mPackageName = context == null ? "" : context.getPackageName();
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
            // Scheduled only once. A second init replaces the config and package name, but the
            // flush keeps the first config's reportTime. With reportTime 5000, flush first runs 5
            // s after init and then 5 s after each run ends.
            mExecutor.scheduleWithFixedDelay(this::flush, config.reportTime, config.reportTime, TimeUnit.MILLISECONDS);
        }
    }

    public CoreComponent getCoreComponent() {
        return mCoreComponent;
    }

    public void attachAppsFlyers(String appsFlyerId) {
        mAppsFlyerId = appsFlyerId == null ? "" : appsFlyerId;
    }

    public void traceEvent(String tag, String eventName, Map<String, Object> properties) {
        add(tag, eventName, properties);
    }

    private void add(String tag, String eventName, Map<String, Object> properties) {
        if (mConfig == null) {
            FunLog.w("[FunLogAgent] not initialized, dropped {0}", eventName);
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("app_id", mConfig.appId);
            event.put("tag", tag);
            event.put("event", eventName);
            event.put("ts", System.currentTimeMillis());
            event.put("session_id", mSessionId);
            event.put("user_id", mUserId);
            event.put("package", mPackageName);
            event.put("pkg_channel", mConfig.pkgChannel);
            event.put("appsflyer_id", mAppsFlyerId);
            // A null map becomes an empty object, so every event has a properties key.
            event.put("properties", properties == null ? new JSONObject() : new JSONObject(properties));
            synchronized (mQueue) {
                mQueue.addLast(event.toString());
                // Trims from the front: with maxSize 5000, adding the 5001st event drops the
                // oldest one.
                while (mQueue.size() > mConfig.maxSize) {
                    mQueue.removeFirst();
                }
            }
        } catch (Exception e) {
            FunLog.w("[FunLogAgent] event {0} dropped: {1}", eventName, e.getMessage());
        }
    }

    private void sendNow() {
        if (mExecutor != null) {
            mExecutor.execute(this::flush);
        }
    }

    /** Posts the queued events in batches until the queue is empty or the server fails. */
    private void flush() {
        while (true) {
            List<String> batch = new ArrayList<>();
            synchronized (mQueue) {
                // Takes at most reportSize events per pass. With reportSize 50 and 120 queued, the
                // passes send 50, 50 and 20.
                while (!mQueue.isEmpty() && batch.size() < mConfig.reportSize) {
                    batch.add(mQueue.removeFirst());
                }
            }
            if (batch.isEmpty()) {
                return;
            }
            if (!post(batch)) {
                synchronized (mQueue) {
                    // Puts the failed batch back at the head, which keeps the order and lets the
                    // next timed run retry it. If the second of those passes fails, 70 events
                    // remain.
                    mQueue.addAll(0, batch);
                }
                return;
            }
        }
    }

    private boolean post(List<String> batch) {
        HttpURLConnection conn = null;
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature joins the app id, this request's timestamp and the app key with
            // colons. The same timestamp goes in the query.
            String sign = DeviceUtils.md5(mConfig.appId + ":" + timestamp + ":" + mConfig.appKey);
            // Uses & when the configured url already has a query string.
            String url = mConfig.url + (mConfig.url.contains("?") ? "&" : "?") + "app_id=" + URLEncoder.encode(mConfig.appId, "UTF-8")
                    + "&timestamp=" + timestamp + "&num=" + batch.size() + "&sign=" + sign;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(String.join("\n", batch).getBytes(FunIOUtil.UTF8_CHARSET));
            FunIOUtil.close(out);
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            FunIOUtil.close(in);
            FunLog.d("[FunLogAgent] sent {0} events, http {1}", batch.size(), code);
            // Only status 200 counts as delivered. The response body is closed unread, and any
            // other status or an exception keeps the batch queued.
            return code == 200;
        } catch (Exception e) {
            FunLog.w("[FunLogAgent] send failed: {0}", e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The platform's own events: launch, login, game start/stop, pay, and the heartbeat. */
    public final class CoreComponent {
        private CoreComponent() {}

        public void launch() {
            add("core", "launch", null);
            sendNow();
        }

        public void login(String userId, Map<String, Object> properties, boolean isNew) {
            // Set before add, so the login event itself and all later events carry the new id.
            // properties must be a non-null mutable map, because is_new is written into it.
            mUserId = userId == null ? "" : userId;
            properties.put("is_new", isNew);
            add("core", "login", properties);
            sendNow();
        }

        public void onGameStart(Map<String, Object> properties) {
            add("core", "game_start", properties);
            sendNow();
        }

        public void onGameStop() {
            add("core", "game_stop", null);
            sendNow();
        }

        public void pay(Map<String, Object> properties) {
            add("core", "pay", properties);
            sendNow();
        }

        /** Starts the heartbeat while the game is in front. */
        public synchronized void onResume() {
            if (mExecutor != null && mHeartbeat == null) {
                // The first beat comes one heartbeatInterval after resume. Beats are only queued,
                // and the timed flush sends them. The null check stops repeated onResume calls
                // from stacking schedules.
                mHeartbeat = mExecutor.scheduleWithFixedDelay(() -> add("core", "heartbeat", null),
                        mConfig.heartbeatInterval, mConfig.heartbeatInterval, TimeUnit.MILLISECONDS);
            }
        }

        /** Stops the heartbeat and sends what is queued. */
        public synchronized void onStop() {
            if (mHeartbeat != null) {
                // false lets a beat that is already running finish.
                mHeartbeat.cancel(false);
                mHeartbeat = null;
            }
            sendNow();
        }
    }
}
