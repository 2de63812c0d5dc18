/*
 * Creates and caches payment implementations keyed by type name. Three web-pay names map to one
 * class name, which is loaded by reflection and built with its no-arg constructor. Successful
 * instances are cached under the exact type string given. Any other type, or a reflection failure,
 * yields a new DefaultPayImpl that is not cached.
 */
package com.lorlabex.payment;

import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.tools.KGLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

//负责创建Pay实例
class KGPayImpl {

	private Map<String, BasePayment> payImplMap;

	/**
	 * Clears the map instead of replacing it, so the map returned by getAllPayImpl stays the same
	 * object.
	 */
	void reset() {
		if(payImplMap != null) {
			payImplMap.clear();
		}
	}

	Map<String, BasePayment> getAllPayImpl() {
		if(payImplMap == null) {
			payImplMap = new HashMap<>();
		}
		return payImplMap;
	}

	BasePayment getPayImpl(String type) {
		Log.d(KGPay._TAG, "[KGPayImpl | getPayImpl] ==> get pay impl type: " + type);

		if(payImplMap == null) {
			payImplMap = new HashMap<>();
		}

		BasePayment payImpl = payImplMap.get(type);
		if(payImpl == null) {
			String className = null;
			// Each alias is cached under its own key, so "web_pay" and "webpay" produce separate
			// instances.
			if("web_pay".equals(type) || "webpay".equals(type)|| "web_pay_vn".equals(type)) {
				className = "com.lorlabex.payment.webpay.KGWebPayImpl";
			}
			if(!TextUtils.isEmpty(className)) {
				try {
					Constructor<?> con = Class.forName(className).getDeclaredConstructor();
					payImpl = (BasePayment) con.newInstance();
					payImplMap.put(type, payImpl);
				} catch (ClassNotFoundException e) {
					KGLog.w(KGPay._TAG, "[KGPayImpl|getPayImpl|ClassNotFoundException]", e);
				} catch (IllegalAccessException e) {
					KGLog.w(KGPay._TAG, "[KGPayImpl|getPayImpl|IllegalAccessException]", e);
				} catch (NoSuchMethodException e) {
					KGLog.w(KGPay._TAG, "[KGPayImpl|getPayImpl|NoSuchMethodException]", e);
				} catch (InvocationTargetException e) {
					KGLog.w(KGPay._TAG, "[KGPayImpl|getPayImpl|InvocationTargetException]", e);
				} catch (InstantiationException e) {
					KGLog.w(KGPay._TAG, "[KGPayImpl|getPayImpl|InstantiationException]", e);
				}
			}

			// The fallback is not stored in the map, so each call returns a new DefaultPayImpl
			// that getAllPayImpl never includes.
			if(payImpl == null) {
				payImpl = new DefaultPayImpl();
			}
		}
		KGLog.i(KGPay._TAG, "[KGPayImpl|getPayImpl]==> " + payImpl.getClass().getSimpleName());
		return payImpl;
	}
}
