/*
 * Singleton entry point for payments. initWithConfig parses a JSON config, copies shared userInfo
 * fields into each payChannelInfo entry, and initialises one implementation per channel through
 * KGPayImpl. pay chooses an implementation by type, defaulting to test_pay, and acts only after a
 * successful init. Messages sent before init are queued and replayed once init succeeds; after
 * that they go to every cached implementation. Failures reach the caller through the OnPayCallback
 * given at init.
 */
package com.lorlabex.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KGPay {

	public static final String _TAG = "[sdk-log-Pay]";

	public static final int INIT_FAILED = 1001;
	public static final int NOT_SUPPORT_PAY_TYPE = 1002;
	public static final int PARSE_CONFIG_FAILED = 1003;

	private static final String SDK_VERSION = "1.1.0";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static KGPay INSTANCE;

	private KGPayImpl mPayImpl;
	private OnPayCallback mCallback;
	/**
	 * Decides whether pay runs and whether sendMessageToPayment delivers or queues a message.
	 */
	private boolean initialized;
	private List<JSONObject> mMsgDelayed;

	static final String TYPE_DEFAULT = "test_pay";

	private KGPay() {
		mPayImpl = new KGPayImpl();
		KGLog.i(_TAG, "[KGPay] ==> sdk_version=" + SDK_VERSION + " & build_code=develop:d12e9db670d73b85f2e6ac77ab9565af75ef4610");
	}

	public static KGPay getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new KGPay();
		}
		return INSTANCE;
	}

	public void initWithConfig(final Activity activity, final String configJsonStr, final OnPayCallback callback) {
		// the config carries secret keys, so its content is not logged
		KGLog.i(_TAG, "[KGPay | initWithConfig] ==> start");

		// Re-init starts from scratch: the flag is cleared and cached implementations are dropped
		// before the new config is read.
		initialized = false;
		mCallback = callback;
		mPayImpl.reset();

		if(TextUtils.isEmpty(configJsonStr)) {
			KGLog.w(_TAG, "[KGPay | initWithConfig] ==> load init config is empty");
			initialized = false;
			if(mCallback != null) {
				JSONObject j = JsonUtil.put("code", INIT_FAILED);
				JsonUtil.put(j, "message", "init failed: config is empty");
				mCallback.onPayCallback(j);
			}
			return;
		}

		try {
			JSONObject config = new JSONObject(configJsonStr);
			// userInfo and its gameId, paymentId, gameUid, fpid and lang are required. getString
			// throws JSONException when one is missing, leading to INIT_FAILED. The last three
			// fields use optString and become "" when absent.
			JSONObject userInfo = config.getJSONObject("userInfo");

			final String gameId = userInfo.getString("gameId");
			final String paymentId = userInfo.getString("paymentId");
			final String uid = userInfo.getString("gameUid");
			final String fpid = userInfo.getString("fpid");

			final String lang = userInfo.getString("lang");
			final String appotaCheckIdSecretKey = userInfo.optString("appotaCheckIdSecretKey");
			final String appotaGameId = userInfo.optString("appotaGameId");
			final String pkgChannel  = userInfo.optString("pkgChannel");

			KGTools.init(activity);
			KGTools.setLang(lang);

			final JSONArray payChannelInfo = config.optJSONArray("payChannelInfo");
			if(payChannelInfo != null) {
				final int length = payChannelInfo.length();
				if(length > 0) {
					for(int i = 0; i < length; i++) {
						final JSONObject itemPay = payChannelInfo.getJSONObject(i);
						// Each channel entry gets the shared user fields; note that paymentId is
						// stored under the key "appServId".
						itemPay.put("gameId", gameId);
						itemPay.put("appServId", paymentId);
						itemPay.put("gameUid", uid);
						itemPay.put("fpid", fpid);
						itemPay.put("lang", lang);
						itemPay.put("appotaCheckIdSecretKey", appotaCheckIdSecretKey);
						itemPay.put("appotaGameId", appotaGameId);
						itemPay.put("pkgChannel", pkgChannel);

						final String payChannel = itemPay.getString("payChannel");
						// If a later entry throws, the channels already set up stay initialised,
						// but initialized remains false.
						final BasePayment pay = mPayImpl.getPayImpl(payChannel);
						pay.init(activity, itemPay);
					}
				}
			}

			// Set before the replay, so replayed messages pass the check in sendMessageToPayment
			// and are delivered instead of being queued again.
			initialized = true;
			KGLog.i(_TAG, "[KGPay | initWithConfig] ==> KGPayment init succeed");

			// The queue is never empty here: it is created only when a message is added and is
			// dropped after replay. Messages replay in the order they came, so queued A, B, C are
			// sent as A, B, C.
			if(mMsgDelayed != null) {
				KGLog.i(_TAG, "[KGPay|initWithConfig]==> task count: " + mMsgDelayed.size());
				JSONObject m = mMsgDelayed.remove(0);
				while (m != null) {
					sendMessageToPayment(m);
					if(mMsgDelayed.isEmpty()) {
						break;
					}
					m = mMsgDelayed.remove(0);
				}
				// Dropping the list means the next message sent before init starts a new queue.
				mMsgDelayed = null;
			}
		} catch (JSONException e) {
			KGLog.w(_TAG, "[KGPay | initWithConfig] ==> parse config failed", e);
			initialized = false;
			if(mCallback != null) {
				JSONObject j = JsonUtil.put("code", INIT_FAILED);
				JsonUtil.put(j, "message", "init failed: config is empty");
				mCallback.onPayCallback(j);
			}
		}
	}

	public void pay(Activity activity, String type, String toBuyInfoStr, String extra) {
		if(initialized) {
			if(type == null) {
				// A null type becomes "test_pay"; getPayImpl substitutes DefaultPayImpl for types
				// it does not map.
				type = TYPE_DEFAULT;
			}
			BasePayment payImpl = mPayImpl.getPayImpl(type);
			if(payImpl == null) {
				KGLog.w(_TAG, "[KGPay|pay]==> not support pay type: " + type);
				if(mCallback != null) {
					JSONObject cb = JsonUtil.put("code", NOT_SUPPORT_PAY_TYPE);
					JsonUtil.put(cb, "message", "not support pay type");
					mCallback.onPayCallback(cb);
				}
			} else {
				payImpl.pay(activity, toBuyInfoStr, extra);
			}
		} else {
			// When not initialised, the request is only logged and the callback is not called.
			KGLog.w(_TAG, "[KGPay | pay] ==> payment initialize failed");
		}
	}

	//SDK与外部通信
	public void sendMessageToPayment(JSONObject msg) {
		if(initialized) {
			// Reaches only the implementations held in KGPayImpl's map, that is, those created by
			// reflection.
			Map<String, BasePayment> mapPayment = mPayImpl.getAllPayImpl();
			Iterator<BasePayment> it = mapPayment.values().iterator();
			while(it.hasNext()) {
				it.next().sendMessageToPayment(msg);
            }
        } else {
        	if(mMsgDelayed == null) {
        		mMsgDelayed = new ArrayList<>();
			}
			mMsgDelayed.add(msg);

			KGLog.i(_TAG, "[KGPay|sendMessageToPayment]==> not initialized, task run delay");
		}
	}

	public OnPayCallback getCallback() {
		return mCallback;
	}
}
