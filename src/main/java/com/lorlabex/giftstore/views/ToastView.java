/*
 * Shows a custom toast whose body is a white, centred, scaled TextView with an optional
 * background, placed at a given gravity and lifted by a seventh of the screen height. The shorter
 * overloads fill in gravity 55, duration 0 and background 0 where not given. Every overload
 * returns early on null or empty text. Calls from other threads are posted to the UI thread, and
 * the application context is used instead of the caller's.
 */
package com.lorlabex.giftstore.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.giftstore.utils.ScaleHelper;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;

public class ToastView {

	public static void show(Context mContext, CharSequence mText){
		if(TextUtils.isEmpty(mText)){
			return; 
		}
		show(mContext, mText, 55, 0, 0);
	}

	public static void show(Context mContext, CharSequence mText, int bgId){
		if(TextUtils.isEmpty(mText)){
			return;
		}
		show(mContext, mText, 55, 0, bgId);
	}

	public static void show(Context mContext, CharSequence mText, int duration, int bgId){
		if(TextUtils.isEmpty(mText)){
			return;
		}
		show(mContext, mText, 55, duration, bgId);
	}
	
	public static void show(final Context context, final CharSequence msg, final int gravity, final int duration, final int bgId){
		if(TextUtils.isEmpty(msg)){
			return;
		}
		// Uses the application context so the toast does not keep the caller's Activity.
		final Context appContext = context.getApplicationContext();
		// The Toast and TextView are built on the main thread; other threads post the same work
		// through ThreadUtil.runOnUI.
		if(Looper.myLooper() == Looper.getMainLooper()){
			makeToast(appContext, msg, gravity, duration, bgId);
		}else {
			ThreadUtil.runOnUI(new Runnable() {
				@Override
				public void run() {
					makeToast(appContext, msg, gravity, duration, bgId);
				}
			});
		}
	}
	
	private static void makeToast(Context c, CharSequence msg, int gravity, int duration, int resId){
		Toast toast = new Toast(c);
		TextView view = new TextView(c);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleHelper.realSizeF(36.0F));
		int padding = UIUtil.dp2px(c, 7.0F);
		// Horizontal padding is ten times the vertical: 7dp gives 70dp left and right and 7dp top
		// and bottom.
		view.setPadding(padding * 10, padding, padding * 10, padding);
		// A resId of 0 or below means no background, which is what the shorter overloads pass.
		if(resId > 0) {
			view.setBackgroundResource(resId);
		}

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);

		toast.setView(view);
		// The vertical offset is screen height / 7, for example 1920 / 7 = 274 px.
		toast.setGravity(gravity, 0, UIUtil.scHeight() / 7);
		toast.setDuration(duration);
		view.setText(msg);
		toast.show();
	}
	
}
