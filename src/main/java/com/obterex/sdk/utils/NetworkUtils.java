package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The SDK's one Volley queue, made on first use from the application context. */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextUtils.getContext().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
