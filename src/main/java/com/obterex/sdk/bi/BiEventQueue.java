/*
 * Buffers BI tracking events as strings in four per-tag deques (Core, Finance, Custom, Action) and
 * posts them to the configured endpoint once a deque reaches its flush size. Each deque holds at
 * most 512 entries, with the oldest dropped first. A flush copies and clears the deque under its
 * lock, then sends the entries through NetworkUtils in signed batches of at most 50, and failed or
 * memory-blocked batches are pushed back onto the head of their deque. saveAll writes each
 * non-empty deque to local storage as newline-joined text and clears it; restoreAll reads that
 * text back through add and wipes the stored copy.
 */
package com.obterex.sdk.bi;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Runs in background, gather tracking data, and push the data to the endpoint.
 * <p/>
 * Please be extremely careful with this class.
 */
public class BiEventQueue {
    private final static String LOG_TAG = BiEventQueue.class.getSimpleName();
    /**
     * Hard cap per deque; add drops entries from the head until there is room, so after any add a
     * deque holds at most this many entries.
     */
    private final static int QUEUE_LIMIT = 512;
    /**
     * Entries per request; a flush of 120 entries sends requests of 50, 50 and 20.
     */
    private final static int REQUEST_BATCH_SIZE = 50;

    /**
     * These are static, so each construction overwrites the values that every instance and the
     * static getters read.
     */
    private static String appTag;
    private static String appKey;
    private static String dataVersion;
    private static String endpoint;
    /**
     * Flush size for add(EventTag, String); addActionLog uses ObterexSdk.biActionLogThreshold
     * instead. A value of 1 or less makes every add flush at once.
     */
    private static int threshold;

    // These should be separate queues.

    private final Deque<String> kpiEventDeque;
    private final Deque<String> financeEventDeque;
    private final Deque<String> customEventDeque;
    private final Deque<String> actionEventDeque;

    /**
     * Initialize the event queue.
     *
     * @param appTag      app tag
     * @param appKey      app key
     * @param dataVersion data version
     * @param endpoint    bi server url
     * @param threshold   queue size at which a queue is flushed
     */
    public BiEventQueue(String appTag, String appKey,
                        String dataVersion, String endpoint, int threshold) {

        BiEventQueue.appTag = appTag;
        BiEventQueue.appKey = appKey;
        BiEventQueue.dataVersion = dataVersion;
        BiEventQueue.endpoint = endpoint;
        BiEventQueue.threshold = threshold;

        // These deques are unbounded, so the 512 limit is kept by add, addActionLog and putBack,
        // and compound steps are guarded by synchronizing on the deque itself.
        this.kpiEventDeque = new LinkedBlockingDeque<String>();
        this.financeEventDeque = new LinkedBlockingDeque<String>();
        this.customEventDeque = new LinkedBlockingDeque<String>();
        this.actionEventDeque = new LinkedBlockingDeque<String>();
    }

    public void restoreAll() {
        // Each restore goes through add, so a restored deque that reaches the threshold is flushed
        // right away.
        restore(EventTag.Core);
        restore(EventTag.Finance);
        restore(EventTag.Custom);
        restore(EventTag.Action);
    }

    private void restore(EventTag eventTag) {
        // Null means nothing was saved for this tag; the key is the enum constant name, the same
        // key save uses.
        String data = LocalStorageUtils.retrieve(eventTag.name(), null);
        if (data != null) {
            String[] lines = data.split("\\n");
            for (String line : lines) {
                add(eventTag, line);
            }
        }
        // Wiped even when nothing was stored, so a second restoreAll does not add the same lines
        // again.
        LocalStorageUtils.wipe(eventTag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Finance);
        save(EventTag.Custom);
        save(EventTag.Action);
    }

    private void save(EventTag eventTag) {
        Deque<String> deque = getDequeByTag(eventTag);
        synchronized (deque) {
            if (deque.size() != 0) {
                // For entries a and b this builds "\na\nb"; substring(1) then drops the leading
                // newline, giving "a\nb", the format restore splits on.
                String data = "";
                for (String line : deque) {
                    data += "\n" + line;
                }
                LocalStorageUtils.save(eventTag.name(), data.substring(1));
                // Cleared after saving, so the entries live only in storage until restoreAll
                // brings them back.
                deque.clear();
            }
        }
    }

    public void add(BiBaseEvent event) {
        add(event.getEventTag(), event.toString());
    }

    /**
     * Add a log entry to the queue, and flush the queue if it reaches the expected size.
     *
     * @param eventTag BI event tag
     * @param msg      JSON format string.
     */
    public void add(EventTag eventTag, String msg) {
        Deque<String> deque = getDequeByTag(eventTag);
        synchronized (deque) {
            // remove() takes the head, which is the oldest entry; with 512 entries one is dropped
            // before the new one is appended.
            while (deque.size() >= QUEUE_LIMIT) {
                deque.remove();
            }
            deque.add(msg);

            KGLog.i(LOG_TAG, eventTag.name() + " queue size: " + deque.size());

            // Copying and then clearing under the lock hands the entries to flush exactly once;
            // flush itself still runs while this lock is held.
            if (deque.size() >= threshold) {
                Deque<String> temp = new LinkedBlockingDeque<>(deque);
                deque.clear();
                flush(eventTag, temp);
            }
        }
    }

    /**
     * 专为BIActionLog打造的add
     * <p>
     * 还没有对内存空间进行监听
     */
    public void addActionLog(String msg) {

        KGLog.i(LOG_TAG, "[addActionLog]==> biActionLogThreshold: ", ObterexSdk.biActionLogThreshold);

        // Same drop-oldest and flush logic as add(), but the flush size comes from
        // ObterexSdk.biActionLogThreshold.
        final Deque<String> deque = actionEventDeque;
        synchronized (deque) {
            while (deque.size() >= QUEUE_LIMIT) {
                deque.remove();
            }
            deque.add(msg);

            if (deque.size() >= ObterexSdk.biActionLogThreshold) {
                Deque<String> temp = new LinkedBlockingDeque<>(deque);
                deque.clear();
                flush(EventTag.Action, temp);
            } else {
                KGLog.i(LOG_TAG, "[BiEventQueue|addActionLog]==> deque.size(): ", deque.size());
            }
        }
    }

    /**
     * Returns the entry to the head so it is sent first next time. When the deque is full it
     * returns false instead of evicting anything, and callers stop putting back at the first
     * false.
     */
    private boolean putBack(EventTag eventTag, String msg) {
        Deque<String> deque = getDequeByTag(eventTag);
        synchronized (deque) {
            if (deque.size() >= QUEUE_LIMIT) {
                return false;
            }
            deque.addFirst(msg);
        }
        return true;
    }

    /**
     * Sends every deque regardless of threshold; an empty deque yields no request, because flush
     * only posts when count is above zero.
     */
    public void forceFlush() {
        flush(EventTag.Core, drain(kpiEventDeque));
        flush(EventTag.Finance, drain(financeEventDeque));
        flush(EventTag.Custom, drain(customEventDeque));
        flush(EventTag.Action, drain(actionEventDeque));
    }

    /** Takes every entry out of the queue, so what a flush sends is not sent again. */
    private static Deque<String> drain(Deque<String> deque) {
        synchronized (deque) {
            Deque<String> temp = new LinkedBlockingDeque<>(deque);
            deque.clear();
            return temp;
        }
    }

    private void flush(final EventTag eventTag, Deque<String> deque) {
        try {
            // One timestamp and one signature are computed per flush and shared by every batch it
            // sends.
            String tag = appTag + eventTag.getTagSuffix();
            String timestamp = "" + System.currentTimeMillis();
            final String signature = makeSignature(tag, timestamp);

            int count = 0;
            final ArrayList<String> batchEntries = new ArrayList<String>();
            for (String msg : deque) {
                batchEntries.add(msg);
                ++count;
                KGLog.i(LOG_TAG, "BI ,deque length: " + deque.size());
                KGLog.i(LOG_TAG, "BI , length: " + msg.getBytes().length);
                // A full batch is sent here while the loop keeps collecting, so 120 entries give
                // two batches of 50 here and 20 after the loop.
                if (count == REQUEST_BATCH_SIZE) {
                    final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp
                            + "&num=" + count + "&signature=" + signature;
                    // check memory size
                    if (getFreeMemory() - batchEntries.toString().getBytes().length <= 1024 * 1024) {
                        // Reached when free heap minus the batch text size is 1 MiB or less; the
                        // batch goes back onto the live deque and the flush returns without
                        // sending. putBack re-enters the deque monitor already held by add, which
                        // Java monitors allow.
                        try {
                            for (String entry : batchEntries) {
                                if (!putBack(eventTag, entry)) {
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                            KGLog.i(LOG_TAG, "BI putBack error: " + e.getMessage());
                        }
                        return;
                    }
                    // Entries are joined one per line, and the num parameter in the URL carries
                    // the same count.
                    final String message = TextUtils.join("\n", batchEntries);
                    // each batch carries only its own entries
                    final ArrayList<String> batch = new ArrayList<String>(batchEntries);
                    // The error listener works on its own copy, because batchEntries is cleared and
                    // reused for the next batch.
                    batchEntries.clear();
                    // NetworkUtils.add only queues the request, so the listeners run later, after
                    // this flush has returned.
                    ObterexStringRequest request = new ObterexStringRequest(
                            url, message, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            KGLog.i(LOG_TAG, "BI events flushed, request: " + url + "  message:" + message);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            KGLog.i(LOG_TAG, "BI events flushed, onErrorResponse: " + volleyError.getMessage());
                            // Failed entries go back to the head of the live deque, not the
                            // drained copy, so a later flush or save picks them up.
                            try {
                                for (String entry : batch) {
                                    if (!putBack(eventTag, entry)) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    NetworkUtils.add(request);
                    // Resetting count lets the next 50 entries form a new batch in the cleared
                    // batchEntries.
                    count = 0;
                }
                KGLog.i(LOG_TAG, "BI ,deque B length: " + deque.size());
            }
            // Sends the remaining entries that did not fill a whole batch; batchEntries is not
            // reused afterwards, so its listener can use it directly.
            if (count != 0) {
                final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp
                        + "&num=" + count + "&signature=" + signature;
                String message = TextUtils.join("\n", batchEntries);

                ObterexStringRequest request = new ObterexStringRequest(
                        url, message, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        KGLog.i(LOG_TAG, "BI events flushed, request: " + url);
                        KGLog.i(LOG_TAG, "BI events flushed, response: " + s);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        KGLog.i(LOG_TAG, "BI events flushed, onErrorResponse: " + volleyError.getMessage());
                        try {
                            for (String entry : batchEntries) {
                                if (!putBack(eventTag, entry)) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                NetworkUtils.add(request);
            }
        } catch (Throwable e) {
            // Any throwable during a flush is only logged, so callers such as add never see it.
            KGLog.i(LOG_TAG, "BI flush, error: " + e.getMessage());
        }
    }

    /**
     * Get the app's BI tag.
     *
     * @return app tag
     */
    public static String getAppTag() {
        return appTag;
    }

    /**
     * Get the app's BI data version.
     *
     * @return data version
     */
    public static String getDataVersion() {
        return dataVersion;
    }

    private String makeSignature(String tag, String timestamp) {
        // The signature is the MD5 hex of tag, timestamp and appKey joined by colons, so it
        // changes with every flush timestamp.
        return DeviceUtils.md5(String.format("%s:%s:%s", tag, timestamp, appKey));
    }

    /**
     * The default branch sends any other tag to the Custom deque.
     */
    private Deque<String> getDequeByTag(EventTag eventTag) {
        switch (eventTag) {
            case Core:
                return kpiEventDeque;
            case Finance:
                return financeEventDeque;
            case Custom:
                return customEventDeque;
            case Action:
                return actionEventDeque;
            default:
                return customEventDeque;
        }
    }

    public long getFreeMemory() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Headroom is maxMemory minus the heap currently in use, which is totalMemory minus
            // freeMemory.
            long freeSize = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
            Log.i(LOG_TAG, "剩余可用内存: " + freeSize);
            return freeSize;
        } catch (Throwable e) {
            // On failure it reports 100 MiB, which clears the 1 MiB check in flush, so sending
            // goes ahead.
            return 100 * 1024 * 1024;
        }
    }
}
