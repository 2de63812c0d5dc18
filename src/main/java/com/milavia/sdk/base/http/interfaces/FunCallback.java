/*
 * Receives the outcome of FunHttpHelper.send: either a 2xx response or a failure with its code.
 */
package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunResponse;

public interface FunCallback {
    void onResponse(FunResponse response);

    void onFailure(FunHttpException e);
}
