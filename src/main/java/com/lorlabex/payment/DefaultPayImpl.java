package com.lorlabex.payment;

import android.app.Activity;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/** The channel of a type that no channel serves (and of "test_pay"): it pays nothing and says so. */
class DefaultPayImpl extends BasePayment {

	@Override
	public void init(Activity activity, JSONObject channelConfig) {
	}

	@Override
	public void pay(Activity activity, String toBuyInfoStr, String extra) {
		KGLog.w(KGPay._TAG, "[DefaultPayImpl|pay]==> not support pay type");
		OnPayCallback callback = KGPay.getInstance().getCallback();
		if(callback != null) {
			JSONObject cb = JsonUtil.put("code", KGPay.NOT_SUPPORT_PAY_TYPE);
			JsonUtil.put(cb, "message", "not support pay type");
			callback.onPayCallback(cb);
		}
	}
}
