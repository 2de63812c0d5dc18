package com.lorlabex.payment;

import android.app.Activity;

import org.json.JSONObject;

/** A pay channel of KGPay (KGPayImpl makes one per type); it reports through KGPay.getInstance().getCallback(). */
public abstract class BasePayment {

	public abstract void init(Activity activity, JSONObject channelConfig);

	public abstract void pay(Activity activity, String toBuyInfoStr, String extra);

	/** A message from the game to the channel; a channel that takes none ignores it. */
	public void sendMessageToPayment(JSONObject msg) {
	}
}
