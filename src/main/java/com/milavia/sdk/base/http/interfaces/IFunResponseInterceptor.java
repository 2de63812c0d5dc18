package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.http.FunResponse;

/**
 * Turns a response into the one the callback gets (e.g. decrypts its body).
 */
public interface IFunResponseInterceptor {
    FunResponse handleResponse(FunResponse response);
}
