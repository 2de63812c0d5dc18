package com.obterex.sdk.account.callback;

import com.obterex.sdk.account.bean.FPUser;

/**
 * The result of an FP user center page (switch account, bind role, verify).
 */
public interface FPAccountVerifyCallback {
    void onSuccess(FPUser user);

    void onFail(int code);
}
