package com.obterex.sdk.account.impl;

import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;

/**
 * The FP user center's pages (switch account, bind role, verify, user center). Until its pages are
 * joined, each request fails with ConstantInternal.Code.ERROR_CODE_NO_INIT.
 */
public class AccountInternal {

    public void init() {
    }

    public void verify(FPAccountVerifyCallback callback) {
        callback.onFail(ConstantInternal.Code.ERROR_CODE_NO_INIT);
    }

    public void bindRole(FPRole role, FPAccountVerifyCallback callback) {
        callback.onFail(ConstantInternal.Code.ERROR_CODE_NO_INIT);
    }

    public void switchAccount(boolean withSession, FPAccountVerifyCallback callback) {
        callback.onFail(ConstantInternal.Code.ERROR_CODE_NO_INIT);
    }

    /** roleId -1: no role. */
    public void openUserCenter(long lorlaBexId, long roleId) {
    }

    public void verifyAccount(long lorlaBexId, FPAccountVerifyCallback callback) {
        callback.onFail(ConstantInternal.Code.ERROR_CODE_NO_INIT);
    }
}
