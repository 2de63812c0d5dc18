/*
 * Holds one pending outcome for each of three account flows (bind, switch, verify) and delivers it
 * to a registered callback. One shared instance keeps all the state, so each flow runs in order:
 * attach, then set...Success or set...Fail, then call.... On success, the user handed to the
 * callback is read from AccountManager when the outcome is delivered, not when success was
 * recorded.
 */
package com.obterex.sdk.account.impl;

import com.obterex.sdk.account.callback.FPAccountVerifyCallback;

public class CallbackManager {
    private static CallbackManager instance;
    private FPAccountVerifyCallback fpAccountBindCallback;
    private FPAccountVerifyCallback fpAccountSwitchCallback;
    private FPAccountVerifyCallback fpAccountVerifyCallback;

    private boolean isBindRoleSuccess = false;
    /**
     * Starts at -1 and changes only in setBindRoleFail. attachBindCallback does not reset it, so a
     * failure delivered with no new setBindRoleFail reports the previous code.
     */
    private int bindRoleCode = -1;

    private boolean isSwitchAccountSuccess = false;
    private int switchAccountCode = -1;

    private boolean isVerifyAccountSuccess = false;
    private int verifyAccountCode = -1;

    public static CallbackManager getInstance() {
        if (instance == null) {
            instance = new CallbackManager();
        }
        return instance;
    }

    public void attachSwitchCallback(FPAccountVerifyCallback fpAccountSwitchCallback) {
        this.fpAccountSwitchCallback = fpAccountSwitchCallback;
        this.isSwitchAccountSuccess = false;
    }

    public void attachBindCallback(FPAccountVerifyCallback fpAccountBindCallback) {
        this.fpAccountBindCallback = fpAccountBindCallback;
        this.isBindRoleSuccess = false;
    }

    public void attachVerifyCallback(FPAccountVerifyCallback fpAccountVerifyCallback) {
        this.fpAccountVerifyCallback = fpAccountVerifyCallback;
        this.isVerifyAccountSuccess = false;
    }

    public void setBindRoleSuccess() {
        this.isBindRoleSuccess = true;
    }

    /**
     * Records the code only and leaves isBindRoleSuccess as it is. After setBindRoleSuccess,
     * callBindRole keeps reporting success until attachBindCallback clears the flag.
     */
    public void setBindRoleFail(int bindRoleCode) {
        this.bindRoleCode = bindRoleCode;
    }

    /**
     * Anything other than recorded success counts as failure: on first use, calling right after
     * attach with no set call gives onFail(-1). Nothing is cleared afterwards, so calling twice
     * delivers the same outcome twice.
     */
    public void callBindRole() {
        if (isBindRoleSuccess) {
            if (fpAccountBindCallback != null) {
                fpAccountBindCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (fpAccountBindCallback != null) {
                fpAccountBindCallback.onFail(bindRoleCode);
            }
        }
    }

    public void setSwitchAccountSuccess() {
        this.isSwitchAccountSuccess = true;
    }

    public void setSwitchAccountFail(int switchAccountCode) {
        this.switchAccountCode = switchAccountCode;
    }

    public void callSwitchAccount() {
        if (isSwitchAccountSuccess) {
            if (fpAccountSwitchCallback != null) {
                fpAccountSwitchCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (fpAccountSwitchCallback != null) {
                fpAccountSwitchCallback.onFail(switchAccountCode);
            }
        }
    }

    public void setVerifyAccountSuccess() {
        this.isVerifyAccountSuccess = true;
    }

    public void setVerifyAccountFail(int verifyAccountCode) {
        this.verifyAccountCode = verifyAccountCode;
    }

    public void callVerifyAccount() {
        if (isVerifyAccountSuccess) {
            if (fpAccountVerifyCallback != null) {
                fpAccountVerifyCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (fpAccountVerifyCallback != null) {
                fpAccountVerifyCallback.onFail(verifyAccountCode);
            }
        }
    }
}
