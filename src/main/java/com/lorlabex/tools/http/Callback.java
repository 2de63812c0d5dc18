package com.lorlabex.tools.http;

public interface Callback {
    void onResponse(KGResponse response);

    void onError(KGResponse response);
}
