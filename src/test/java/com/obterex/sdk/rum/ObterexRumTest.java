/*
 * Robolectric tests for the RUM module, each driving it through the SDK or ObterexRum and then
 * reading the JSON lines the log collector received under the RUM tag. The first test sends
 * service-monitoring records through each traceServiceMonitoring overload and through a Bundle. It
 * then checks that a pause and resume give one post carrying both the background and the
 * foreground lines. The second test sets a default config before install and checks the
 * network_switch line sent when connectivity drops.
 */
package com.obterex.sdk.rum;

import static com.obterex.sdk.TestGame.awaitEvent;
import static com.obterex.sdk.TestGame.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObterexRumTest {
    private static final String TAG = LogCollectorHandler.RUM_APP_TAG;

    @Test
    public void serviceMonitoringAndBackgroundForegroundArrive() throws Exception {
        Activity activity = TestGame.install();
        // Counts the posts that already hold both lines before this test acts, so the end can
        // check that exactly one more arrived.
        long pairs = pairPosts();
        ObterexRum rum = ObterexRum.getInstance();
        // Each overload adds fields: a target user id, then a request id and two time values (1000
        // and 1030), then an extra JSON string. Each record is found later by its service name.
        rum.traceServiceMonitoring("svc6", "https://game.example/a", "200", 120, 10, 20);
        rum.traceServiceMonitoring("svc7", "https://game.example/b", "500", 80, 11, 0, "target-7");
        rum.traceServiceMonitoring("svc11", "https://game.example/c", "200", 30, 1, 2, "target-11", "req-11", "s-3", 1000L, 1030L);
        rum.traceServiceMonitoring("svc12", "https://game.example/d", "200", 30, 1, 2, "t", "req-12", "s-3", 1000L, 1030L, "{\"retry\":2}");

        ObterexSdk.onPause(activity);
        // Checked before onResume, while the background line is still held in local storage under
        // the Rum key.
        assertTrue(LocalStorageUtils.retrieve("Rum", "").contains("app_background"));
        ObterexSdk.onResume(activity);
        Bundle bundle = new Bundle();
        bundle.putString("rumServiceName", "svcBundle");
        bundle.putInt("rumRequestLatency", 55);
        rum.traceServiceMonitoringWithBundle(bundle);
        ObterexSdk.onStop(activity);

        for (String name : new String[]{"svc6", "svc7", "svc11", "svc12", "svcBundle"}) {
            // Sending is asynchronous, so each record is polled for before its fields are read.
            TestGame.await(() -> detailOf(name) != null);
        }
        assertEquals("target-7", detailOf("svc7").getString("target_user_id"));
        assertEquals("500", detailOf("svc7").getString("http_status"));
        assertEquals("req-11", detailOf("svc11").getString("request_id"));
        assertEquals(2, detailOf("svc12").getJSONObject("extra").getInt("retry"));
        assertEquals(55, detailOf("svcBundle").getInt("request_latency"));
        assertEquals("10001", awaitEvent(TAG, "app_background").getString("app_id"));
        // saved at the pause and restored at the resume, the background line goes out with the foreground one
        TestGame.await(() -> pairPosts() > pairs);
        // Exactly one new post, so the stored background line is not sent a second time.
        assertEquals(pairs + 1, pairPosts());
    }

    private static long pairPosts() {
        // A post counts only when its lines include both the app_background and the app_foreground
        // event names.
        return LogCollectorHandler.posts(TAG).stream().filter(post -> post.stream().anyMatch(l -> l.contains("\"app_background\""))
                && post.stream().anyMatch(l -> l.contains("\"app_foreground\""))).count();
    }

    @Test
    public void defaultConfigAndNetworkSwitch() throws Exception {
        TestGame.reset();
        Activity activity = TestGame.activity();
        // The default config is set on a fresh activity before install. The app id 20002 and
        // version 1.1 given here are what the network_switch line must carry.
        ObterexRum.getInstance().setRUMDefaultConfig(activity, "20002", LogCollectorHandler.RUM_APP_KEY, TAG, "1.1",
                StubServer.get().url(LogCollectorHandler.PATH), 1);
        TestGame.install(activity);

        // Read before the network goes away, because this is the value the event must report as
        // last_network.
        String before = NetworkChangeReceiver.getNetworkType(activity);
        // A null active network means no connection, and the broadcast then tells the receiver,
        // whose event must name the network none.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        JSONObject change = awaitEvent(TAG, "network_switch");
        assertEquals("20002", change.getString("app_id"));
        assertEquals("1.1", change.getString("rum_version"));
        assertEquals(before, change.getJSONObject("detail").getString("last_network"));
        assertEquals("none", change.getJSONObject("detail").getString("network"));
    }

    private static JSONObject detailOf(String service) {
        // Exceptions are wrapped as AssertionError so this can be called from the await lambdas.
        // It returns the detail of the first matching line, or null while none has arrived.
        try {
            for (JSONObject line : events(TAG, "service_monitoring")) {
                if (service.equals(line.getJSONObject("detail").optString("service_name"))) {
                    return line.getJSONObject("detail");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
