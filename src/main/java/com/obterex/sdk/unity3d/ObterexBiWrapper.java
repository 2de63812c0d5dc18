/*
 * Exposes BI tracing to Unity through static methods that keep no state of their own. traceEvent
 * parses its properties as JSON before handing them to the ObterexBi singleton, while
 * traceMonitoringLog and traceAction pass their strings straight through. traceLog builds a signed
 * URL from configuration fields on ObterexSdk and posts the raw log text through NetworkUtils.
 */
package com.obterex.sdk.unity3d;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.lorlabex.tools.KGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBiWrapper {
    /**
     * eventProps must parse as a JSON object. If it does not, the JSONException is caught, logged
     * and the event is dropped.
     */
    public static void traceEvent(final String eventName, final String eventProps) {
        try {
            JSONObject jsonObject = new JSONObject(eventProps);
            ObterexBi.getInstance().traceEvent(eventName, jsonObject);
        } catch (JSONException e) {
            KGLog.e("ObterexBiWrapper", "traceEvent: " + eventName + " dropped, properties are not a JSON object: " + e.getMessage());
        }
    }

    public static void traceMonitoringLog(final String type, final String properties) {
        ObterexBi.getInstance().traceMonitoringLog(type, properties);
    }

    public static void traceLog(String log) {
        // traceLog needs ObterexSdk's log server URL, app tag and app key to be set before it is
        // called; if any is null, or the log is null or empty, it logs an error and sends nothing.
        if (ObterexSdk.biLogServerUrl == null || ObterexSdk.biAppTag == null || ObterexSdk.biAppKey == null || log == null || log.isEmpty()) {
            KGLog.e("ObterexBiWrapper", "traceLog can't start work !");
            return;
        }

        try {
            String tag = ObterexSdk.biAppTag + ".game";
            long currTime = System.currentTimeMillis();

            // The signature is the MD5 of "tag:timestamp:key", so tag "app.game", time 1000 and
            // key "k" hash "app.game:1000:k"; the same tag and timestamp go into the URL so the
            // receiver can recompute it.
            String signature = DeviceUtils.md5(String.format("%s:%s:%s", tag, currTime + "", ObterexSdk.biAppKey));
            String urlStr = String.format("%s?tag=%s&timestamp=%s&num=1&signature=%s", ObterexSdk.biLogServerUrl, tag, currTime + "", signature);
            KGLog.i("ObterexBiWrapper", "traceLog: url = " + urlStr + "  message = " + log);

            // Sending is asynchronous and both listeners only log the outcome, so callers never
            // learn whether the log arrived; exceptions thrown while building the request are
            // caught below.
            NetworkUtils.add(new ObterexStringRequest(urlStr, log, new Response.Listener<String>() {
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
        } catch (Exception e) {
            KGLog.e("ObterexBiWrapper", "traceLog exception");
            e.printStackTrace();
        }
    }

    public static void traceAction(final String actionName, final String actionProps) {
        KGLog.i("[sdk-log-bi]", "[ObterexBiWrapper|traceAction]");
        // A null or empty action name is logged as a warning and the action is not traced.
        if (!TextUtils.isEmpty(actionName)) {
            ObterexBi.getInstance().traceAction(actionName, actionProps);
        }else{
            KGLog.w("[sdk-log-bi]", "[ObterexBiWrapper|traceAction]==> actionName: "+actionName);
        }
        
    }
}
