/*
 * Buffers RUM events as strings and sends them in batches over Volley to a log endpoint. When an
 * add makes the queue reach the threshold, the whole queue is moved into a flush. flush splits the
 * events into requests of at most 99. Each request URL carries the tag, the timestamp, the count
 * and an MD5 signature, and a failed request puts its events back at the front of the queue. save
 * and restore move the queue to and from local storage as newline-joined text. The connection
 * settings are static, so each new instance replaces them for all instances and for getAppId and
 * getRumVersion.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {

    private static final String LOG_TAG = RumEventQueue.class.getSimpleName();

    private static final String KEY_RUM_EVENTS = "Rum";

    /**
     * Once the queue holds 512 events, new ones are dropped rather than queued, and put-backs stop
     * at the same limit.
     */
    private static final int QUEUE_LIMIT = 512;

    private static final int REQUEST_BATCH_SIZE = 99;

    private static int threshold;

    private static String appId;

    private static String appTag;

    private static String rumVersion;

    private static String appKey;

    private static String endpoint;


    /**
     * Compound steps synchronize on this deque; single operations rely on LinkedBlockingDeque
     * being thread-safe.
     */
    private final Deque<String> rumEventDeque;

    public RumEventQueue(String app_id, String app_tag, String app_key, String rum_version, String log_endpoint, int cache_threshold) {
        appId = app_id;
        appTag = app_tag;
        appKey = app_key;
        rumVersion = rum_version;
        endpoint = log_endpoint;
        threshold = cache_threshold;

        rumEventDeque = new LinkedBlockingDeque<>();
    }

    public void restore() {
        // If nothing is stored, the result is null and there is nothing to restore.
        final String events = LocalStorageUtils.retrieve(KEY_RUM_EVENTS, null);
        if (events != null) {
            // Each stored line becomes one event again, the reverse of save's join.
            for (String event : events.split("\\n")) {
                // Restored events go through add, so they meet the limit and may trigger a flush
                // just like new ones.
                add(event);
            }
            LocalStorageUtils.wipe(KEY_RUM_EVENTS);
        }
    }

    public void save() {
        synchronized (rumEventDeque) {
            // An empty queue returns early, so any events already stored stay untouched.
            if (rumEventDeque.size() == 0) return;
            String events = "";
            Iterator<String> i = rumEventDeque.iterator();
            while (i.hasNext()) {
                events += "\n" + i.next();
            }
            // substring(1) drops the newline the loop puts before the first event; for example,
            // "a" and "b" build "\na\nb", and "a\nb" is stored.
            LocalStorageUtils.save(KEY_RUM_EVENTS, events.substring(1));
            // The queue is cleared after saving, so the events live only in storage until restore
            // re-adds them.
            rumEventDeque.clear();
        }
    }

    public void add(RumBaseEvent event) {
        add(event.toString());
    }

    private void add(String evt) {
        if (rumEventDeque.size() >= QUEUE_LIMIT)
            return;
        synchronized (rumEventDeque) {
            rumEventDeque.add(evt);
            KGLog.i(LOG_TAG, "RUM queue size: " + rumEventDeque.size());
            if (rumEventDeque.size() >= threshold) {
                // The queue is copied and then cleared, so events added afterwards start a fresh
                // batch.
                Deque<String> pending = new LinkedBlockingDeque<>(rumEventDeque);
                rumEventDeque.clear();
                flush(pending);
            }
        }
    }

    private boolean putBack(final String evt) {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }
            // addFirst puts failed events ahead of newer ones; because a batch is put back in
            // order, it ends up reversed, so a, b, c end up at the front as c, b, a.
            rumEventDeque.addFirst(evt);
            return true;
        }
    }

    public void forceFlush() {
        Deque<String> pending;
        synchronized (rumEventDeque) {
            // Taken out of the queue, so what this sends is not sent again.
            pending = new LinkedBlockingDeque<>(rumEventDeque);
            rumEventDeque.clear();
        }
        flush(pending);
    }

    public void flush(Deque<String> events) {

        // One timestamp and one signature serve every request of this flush.
        final String timeNow = "" + System.currentTimeMillis();
        final String signature = makeSignature(appTag, timeNow);
        final ArrayList<String> messages = new ArrayList<>();
        int nBatch = 0;
        for (Iterator<String> i = events.iterator(); i.hasNext();) {
            messages.add(i.next());
            ++nBatch;
            // For example, 250 events send two requests of 99 here, and the last 52 go in the
            // request below.
            if (nBatch == REQUEST_BATCH_SIZE) {
                // Each full batch keeps its own copy for the request and its error listener
                final ArrayList<String> batch = new ArrayList<>(messages);
                final String url = endpoint + "?tag=" + appTag + "&timestamp=" + timeNow + "&num=" + nBatch + "&signature=" + signature;
                final String messagesConcat = TextUtils.join("\n", batch);

                NetworkUtils.add(new ObterexStringRequest(url, messagesConcat, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        KGLog.i(LOG_TAG, "RUM events flushed, request: " + url + " message = " + messagesConcat);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            for (String evt : batch) {
                                if (!putBack(evt)) break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));

                nBatch = 0;
                messages.clear();
            }
        }

        // Sends the remainder after the full batches; an empty deque sends nothing.
        if (nBatch != 0) {
            final String url = endpoint + "?tag=" + appTag + "&timestamp=" + timeNow + "&num=" + nBatch + "&signature=" + signature;
            final String messagesConcat = TextUtils.join("\n", messages);

            NetworkUtils.add(new ObterexStringRequest(url, messagesConcat, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    KGLog.i(LOG_TAG, "RUM events flushed, request: " + url + " message = " + messagesConcat);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This listener reads messages directly; the list is not cleared after the
                    // last batch, so it still holds these events.
                    for (String evt : messages) {
                        if (!putBack(evt)) break;
                    }
                }
            }));
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }

    private String makeSignature(String appTag, String timeNow) {
        // The signature is the MD5 of "tag:timestamp:appKey", so the key itself never appears in
        // the URL.
        return DeviceUtils.md5(String.format("%s:%s:%s", appTag, timeNow, appKey));
    }
}
