package com.lorlabex.tools.http;

/**
 * Result of a KGRequest, on the main thread: onResponse for a 2xx answer, onError otherwise.
 */
public interface Callback {
    void onResponse(KGResponse response);

    void onError(KGResponse response);
}
