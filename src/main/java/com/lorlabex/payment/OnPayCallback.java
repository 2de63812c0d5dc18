package com.lorlabex.payment;

import org.json.JSONObject;

/** The game's listener of KGPay: each result as {"code": ..., "message": ...}. */
public interface OnPayCallback {
	void onPayCallback(JSONObject result);
}
