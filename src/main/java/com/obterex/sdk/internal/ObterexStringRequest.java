/*
 * Sends a Volley request whose answer reaches the listener as UTF-8 text. One constructor makes a
 * POST of a plain-text body, the other a request of any method with form fields. Which constructor
 * built the object decides, through the body field, the content type and bytes that Volley sends.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A Volley request with a text answer: a POST of a text body, or a request with form fields. */
public class ObterexStringRequest extends Request<String> {

    private final Response.Listener<String> listener;
    /**
     * Each constructor sets one of body and params and leaves the other null.
     */
    private final String body;
    private final Map<String, String> params;

    /** POSTs body (UTF-8 text). */
    public ObterexStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.body = body;
        this.params = null;
    }

    public ObterexStringRequest(int method, String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = null;
        this.params = params;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getBodyContentType() {
        // With a text body the type is text/plain; otherwise Volley's form type applies, as for
        // the params constructor.
        return body != null ? "text/plain; charset=utf-8" : super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Without a text body, Volley's default encodes getParams as form fields, or sends no body
        // when there are none.
        return body != null ? body.getBytes(StandardCharsets.UTF_8) : super.getBody();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // No parse error is possible here, since any bytes become a string.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
