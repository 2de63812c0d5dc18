/*
 * Gives Unity callers instance methods that schedule one-shot alarms to LocalPushNotify and cancel
 * them. REQUEST_CODE is a static counter shared with FPLocalPush, so each alarm made through
 * either class gets its own request code. The cancel methods rebuild an intent with the same
 * component and action and cancel each request code from a starting value down to 0.
 */
package com.obterex.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class NotificationServiceBridge {

	// SDK需要对requestCode要做全局管理，否则导致alarm覆盖
	public static int REQUEST_CODE = 0;
	/**
	 * Does nothing; scheduling here never starts a service.
	 */
	@Deprecated
	public void startNotificationSerivce() {
	}

	public void sendNotification(String name, String title, String text, String data, String soundName, int delaySeconds) {
		KGLog.i_F("[sdk-log]", "[NotificationServiceBridge|sendNotification]==> n:{0}, t:{1}, m:{2}, d:{3}, s:{4}",
			name, title, text, data, soundName);

		try {
			// Matches FPLocalPush's intents in component and action, so the cancel loops in either
			// class reach alarms scheduled by both.
			Intent intent = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
			intent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);
			intent.putExtra("name", name);
			intent.putExtra("title", title);
			intent.putExtra("message", text);
			intent.putExtra("data", data);
			intent.putExtra("soundName", soundName);
			// Post-increment: this alarm uses the current code and the next caller gets the next
			// one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, REQUEST_CODE++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			// With delaySeconds 90 the trigger is now plus 90 s; a negative delay gives a past
			// time, which AlarmManager fires right away.
			calendar.add(Calendar.SECOND, delaySeconds);
			// On API 19 and later, set is inexact, so the system may deliver the alarm later than
			// this time.
			manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} catch (Exception e) {
			KGLog.e("[sdk-log]", "[NotificationServiceBridge|sendNotification]==> send notification failed", e);
		}
	}

	public void clearAllNotificationAlarm() {
		try {
			AlarmManager                   manager              = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
			PendingIntent pendingIntent = null;
			intent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);

			// 由于只知道REQUEST_CODE的值，因此需要通过循环，按每个requestCode拿到具体的PendingIntent，然后cancel

			for (int i = REQUEST_CODE; i >= 0; i--) {
				try {
					pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					manager.cancel(pendingIntent);
				} catch (Exception ex) {
					KGLog.w("[sdk-log]", "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", ex);
				}
			}

			// Reset so the next alarm starts again at code 0.
			REQUEST_CODE = 0;
		} catch (Exception e) {
			KGLog.e("[sdk-log]", "[NotificationServiceBridge|cancelAllNotification]==> cancel all notification failed", e);
		}
	}

	/**
	 * Cancels codes requestCode down to 0 but leaves REQUEST_CODE as it is; with a negative value
	 * the loop does not run.
	 */
	public void clearAllNotificationAlarm(int requestCode) {
		try {
			AlarmManager                   manager              = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(UnityPlayer.currentActivity, LocalPushNotify.class);
			PendingIntent pendingIntent = null;
			intent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);

			// 从给定的requestCode往下逐个取出PendingIntent并cancel

			for (int i = requestCode; i >= 0; i--) {
				try {
					pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					manager.cancel(pendingIntent);
				} catch (Exception ex) {
					KGLog.w("[sdk-log]", "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", ex);
				}
			}

		} catch (Exception e) {
			// Failures are logged with the requested code and not rethrown.
			KGLog.e("[sdk-log]", "[NotificationServiceBridge|clearAllNotificationAlarm]==> requestCode = " + requestCode, e);
		}
	}
}
