/*
 * Schedules local notifications as AlarmManager broadcasts to LocalPushNotify, cancels those
 * alarms, and posts the notification when the broadcast arrives. The two send methods put the
 * title, message, data and sound name into an explicit broadcast intent. They wrap it in a
 * PendingIntent whose request code comes from the shared counter
 * NotificationServiceBridge.REQUEST_CODE, then register it with AlarmManager. cancelAllNotice
 * walks that counter back to zero and then resets it. LocalPushNotify.onReceive calls
 * showNotification, which builds the notification and, on Android O and later, creates its
 * channel.
 */
package com.obterex.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

// 发送本地推送通知
public class FPLocalPush {

    /**
     * Log tag for scheduling and showing; cancelAllNotice logs under a different tag.
     */
    public static final String _TAG = "sdk-log-push";
    // 推送
    public static void sendDelayNotification(String name, String title, String message, String data, String soundName, long delaySeconds, boolean repeat) {
        // Any exception, including one from a missing activity, is logged and swallowed, so the
        // caller never learns whether the alarm was set.
        try {
            Activity activity = KGTools.getActivity();
            Intent intent = new Intent(LocalPushNotify.ACTION_LOCAL_PUSH);
            intent.putExtra("package", activity.getApplicationInfo().packageName);
            intent.putExtra("name", name);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("data", data);
            intent.putExtra("soundName", soundName);
            // The explicit component sends the broadcast only to LocalPushNotify in this package;
            // the receiver also checks that the action matches ACTION_LOCAL_PUSH.
            intent.setComponent(new ComponentName(activity.getApplicationInfo().packageName, LocalPushNotify.class.getName()));
            // The post-increment gives each alarm its own request code, so FLAG_UPDATE_CURRENT
            // cannot overwrite an earlier alarm's PendingIntent: with the counter at 3, this alarm
            // uses 3 and the counter becomes 4. Android 12 and later require a mutability flag,
            // hence FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, NotificationServiceBridge.REQUEST_CODE++, intent,
            		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Used only for the current wall-clock time that the delay is added to.
            Calendar calendar = Calendar.getInstance();
            AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (alarm == null) {
                KGLog.e(_TAG, "addLocalNotice alarmManager is null");
            } else {
                if (repeat) {
			// delaySeconds is a long, so the multiplication does not overflow int; with 3600 the
			// first alarm fires an hour from now and then repeats every hour.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (delaySeconds*1000), (delaySeconds*1000),
                            pendingIntent);
                } else {              
			// One-shot alarm: with delaySeconds 60 it fires 60000 ms after now.
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (delaySeconds*1000), pendingIntent);
                }
            }
        } catch(Exception e){
            KGLog.e(_TAG, "addLocalNotice exception\n", e);
        }
    }

    /**
     * Fires at the next local occurrence of hour:minute:00; the trigger time is computed only from
     * hour and minute.
     */
    public static void sendTimedNotification(String name, String title, String message, String data, String soundName, int hour, int minute, int second, boolean repeat) {
        try {
            Activity activity = KGTools.getActivity();
            Intent intent = new Intent(LocalPushNotify.ACTION_LOCAL_PUSH);
            intent.putExtra("package", activity.getApplicationInfo().packageName);
            intent.putExtra("name", name);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("data", data);
            intent.putExtra("soundName", soundName);
            intent.setComponent(new ComponentName(activity.getApplicationInfo().packageName, LocalPushNotify.class.getName()));
            // Takes its request code from the same shared counter as the delayed variant, so
            // cancelAllNotice covers both.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, NotificationServiceBridge.REQUEST_CODE++, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (alarm == null) {
                KGLog.e(_TAG, "addLocalNotice alarmManager is null");
            } else {
                if (repeat) {
                    // The first alarm is at the next hour:minute, then it repeats once per day.
                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisUntilNext(hour, minute), AlarmManager.INTERVAL_DAY,
                            pendingIntent);
                } else {
                    alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisUntilNext(hour, minute), pendingIntent);
                }
            }
        } catch (Exception e) {
            KGLog.e(_TAG, "timedNotice exception\n", e);
        }
    }

    /**
     * Returns the milliseconds from now until the next hour:minute:00.000 in the default time
     * zone. Example: at 14:30 with hour 9 and minute 0, today's 09:00 has passed, so the target
     * moves to tomorrow's 09:00 and the result is 18.5 h = 66,600,000 ms. A lenient Calendar
     * normalizes out-of-range values, so hour 25 means 01:00 on the next day.
     */
    private static long millisUntilNext(int hour, int minute) {
        long now = System.currentTimeMillis();

        // 发送时间
        Calendar sendTime = Calendar.getInstance();
        sendTime.setTimeInMillis(System.currentTimeMillis());
        sendTime.set(Calendar.HOUR_OF_DAY, hour);
        sendTime.set(Calendar.MINUTE, minute);
        sendTime.set(Calendar.SECOND, 0);
        sendTime.set(Calendar.MILLISECOND, 0);
        long sendTimeMillis = sendTime.getTimeInMillis();
        // A time equal to now is not moved, so the method returns 0 and the alarm fires
        // immediately.
        if (now > sendTimeMillis) {
            // Adding a calendar day keeps the same local clock time across a daylight-saving
            // change; adding a fixed 24 h would not.
            sendTime.add(Calendar.DAY_OF_YEAR, 1);
            sendTimeMillis = sendTime.getTimeInMillis();
        }

        return sendTimeMillis - now;
    }

    // 取消所有的推送
    public static void cancelAllNotice() {
        try {
            // Fails into the outer catch if the activity or the alarm service is unavailable.
            Activity                      activity             = KGTools.getActivity();
            AlarmManager                  manager              = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // The intent matches the scheduled ones in component and action. PendingIntent
            // matching ignores extras, so one intent finds every scheduled alarm with the same
            // request code.
            Intent                        intent               = new Intent(activity, LocalPushNotify.class);
            PendingIntent                 pendingIntent        = null;
            intent.setAction(LocalPushNotify.ACTION_LOCAL_PUSH);

            // 由于只知道REQUEST_CODE的值，因此需要通过循环，按每个requestCode拿到具体的PendingIntent，然后cancel

            for (int i = NotificationServiceBridge.REQUEST_CODE; i >= 0; i--) {
                try {
                    // REQUEST_CODE is the next unused code, so with the counter at 3 codes 3, 2, 1
                    // and 0 are tried. A code that has no alarm just gets a new PendingIntent, and
                    // cancelling it has no effect.
                    pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    manager.cancel(pendingIntent);
                } catch (Exception ex) {
                    // A failure for one code is logged, and the loop goes on to the rest.
                    KGLog.w("[sdk-log]", "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", ex);
                }
            }

            // The counter restarts so new alarms begin at 0 again; notifications already on screen
            // are not removed here.
            NotificationServiceBridge.REQUEST_CODE = 0;
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[NotificationServiceBridge|cancelAllNotification]==> cancel all notification failed", e);
        }
    }

    /**
     * show notification
     * @param ctx   context
     * @param title notification title
     * @param msg   notification message
     * @param icon  notification icon id, dr.{icon}
     * @param sound sound uri
     * @param intent called intent when click notification
     */
    public static void showNotification(Context ctx, String title, String msg, int icon, Uri sound, Intent intent) {
        // A null or empty message posts nothing.
        if (TextUtils.isEmpty(msg)) {
            KGLog.w(_TAG, "[showNotification]==> msg is empty");
            return;
        }

        try {
            KGLog.i_F(_TAG, "[showNotification]==> t:{0}, m:{1}, s:{2}", title, msg, sound);
            ApplicationInfo            ai               = ctx.getApplicationInfo();
            // The truncated uptime gives each tap intent a different request code; FLAG_ONE_SHOT
            // lets the tap be used only once.
            PendingIntent              pendingIntent    = PendingIntent.getActivity(ctx, (int) SystemClock.elapsedRealtime(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            android.app.Notification   notification     = null;

            // On O and later the builder is tied to the channel whose id is the package name, the
            // same id created below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(ctx, ctx.getPackageName())
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ai.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(sound)
                        .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS)
                        .build();
            } else {
                // Before O there are no channels, so the builder is created without a channel id.
                notification = new NotificationCompat.Builder(ctx)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ai.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(sound)
                        .setPriority(android.app.Notification.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setDefaults(android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS)
                        .build();
            }

            // The notification is built before its channel exists; the channel only has to exist
            // when notify is called.
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = ctx.getPackageName();

                // Creating a channel that already exists does not change its importance, sound or
                // vibration, so the sound passed the first time stays for later calls.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("LorlaBex Games");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.WHITE);
                notificationChannel.enableVibration(true);
                // The values alternate between off and on durations in milliseconds, starting with
                // a 100 ms wait.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.setSound(sound, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                manager.createNotificationChannel(notificationChannel);
            }

            // The id changes with each call, so a new notification never replaces an earlier one.
            int notificationId = (int) SystemClock.elapsedRealtime();
            manager.notify(notificationId, notification);
        } catch (Exception e) {
            KGLog.e(_TAG, "[showNotification]==> show notification failed", e);
        }
    }



}
