/*
 * Entry point that keeps one shared account object and forwards each account call to an
 * AccountInternal created by init. init must run first. Until then every public operation except
 * getFpInfo only logs an error and returns, so the given callback is never invoked. init also
 * fixes the default privacy consent from the game area before the internal object is built.
 */
package com.obterex.sdk.account;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.impl.AccountInternal;

public class FPAccountSDK {

	public static final String TAG = "ObteRexAccountSDK";
	public static final String VERSION = "1.0.1";

	public static FPAccountSDK getInstance() {
		if (instance == null)
			instance = new FPAccountSDK();
		return instance;
	}
	private static FPAccountSDK instance;
	private AccountInternal accountInternal;
	private FPInfo fpInfo;

	/**
	 * Calling init again replaces both the stored info and the AccountInternal, so earlier
	 * internal state is dropped.
	 */
	public void init(FPInfo info){
		FunLog.d(TAG, "start init version:"+VERSION);
		this.fpInfo = info;
		// Only the CN area starts without consent; any other area, GLOBAL included, is consented
		// by default. The flag is written on the caller's FPInfo object itself.
		if (info.gameArea != FPAccountAreaEnum.CN) {
			fpInfo.isDefaultPrivacyAgree = true;
		} else {
			fpInfo.isDefaultPrivacyAgree = false;
		}
		accountInternal = new AccountInternal();
		accountInternal.init();
	}

	public FPInfo getFpInfo() {
		return fpInfo;
	}

	public void verify(FPAccountVerifyCallback callback){
		if (accountInternal == null) {
			FunLog.e(TAG,"plz init SDK");
			return;
		}
		accountInternal.verify(callback);
	}

	public void bind(FPRole role, FPAccountVerifyCallback callback){
		if (accountInternal == null) {
			FunLog.e(TAG,"bind | error: plz init SDK");
			return;
		}
		accountInternal.bindRole(role, callback);
	}

    public void switchAccount(FPAccountVerifyCallback callback){
		if (accountInternal == null) {
			FunLog.e(TAG,"plz init SDK");
			return;
		}
		// The boolean is the only difference from switchAccountWithSession, which passes true.
		accountInternal.switchAccount(false, callback);
	}

	public void switchAccountWithSession(FPAccountVerifyCallback callback) {
		if (accountInternal == null) {
			FunLog.e(TAG,"switchAccountWithSession | error: plz init SDK");
			return;
		}
		accountInternal.switchAccount(true, callback);
	}

	public void openUserCenter(long lorlaBexId) {
		if (accountInternal == null) {
			FunLog.e(TAG,"plz init SDK");
			return;
		}
        // When no role is given, -1 is passed as the role id. ObterexFpHelper.getFpid also returns
        // -1 for an unknown fpid.
        accountInternal.openUserCenter(lorlaBexId, -1);
	}

	public void openUserCenter(long lorlaBexId, long roleId) {
		if (accountInternal == null) {
			FunLog.e(TAG,"plz init SDK");
			return;
		}
		accountInternal.openUserCenter(lorlaBexId, roleId);
	}

	public void verifyAccount(long lorlaBexId, FPAccountVerifyCallback callback) {
		if (accountInternal == null) {
			FunLog.e(TAG,"plz init SDK");
			return;
		}
		accountInternal.verifyAccount(lorlaBexId, callback);
	}

}
