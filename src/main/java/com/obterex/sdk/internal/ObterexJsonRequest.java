/*
 * Sends a form POST through Volley and hands the answer to the listener as a JSON object. The
 * constructor fixes the URL, the form fields and both listeners. addHeader, setAuth and
 * setTimeoutMillis then add headers and a timeout before the request is queued, and Volley reads
 * these back through getHeaders and getParams.
 */
package com.obterex.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A Volley form POST whose answer is a JSON object. */
public class ObterexJsonRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;
    /**
     * addHeader fills this map and getHeaders returns it as is, so only headers added before
     * Volley sends the request go out.
     */
    private final Map<String, String> headers = new HashMap<>();

    public ObterexJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    /** A null value adds no header. */
    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setAuth(String auth) {
        addHeader("Authorization", auth);
    }

    public void setTimeoutMillis(int timeoutMillis) {
        // Zero retries means one try that fails to the error listener after timeoutMillis; 20000,
        // for example, gives a single 20 s attempt.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8 whatever charset the headers name, and a body that is
            // not a JSON object becomes a ParseError for the error listener.
            return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
