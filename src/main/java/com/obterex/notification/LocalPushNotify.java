/*
 * Receives the alarm broadcasts scheduled by FPLocalPush and NotificationServiceBridge and turns
 * each into a visible notification. It reads the title, message and data extras, picks an icon and
 * builds a launch intent that carries the data, then hands off to FPLocalPush.showNotification.
 */
package com.obterex.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

public class LocalPushNotify extends BroadcastReceiver {

    /**
     * Scheduling and cancelling both depend on this exact action string to match intents.
     */
    public static final String ACTION_LOCAL_PUSH    = "com.obterex.local.notification.action";
    private static final String _TAG = LocalPushNotify.class.getSimpleName();
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // A broadcast with no extras is ignored.
        if (null == bundle) {
            return;
        }

        // The boot broadcast is ignored, so alarms are not scheduled again after a restart.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }

        if (!ACTION_LOCAL_PUSH.equals(action)) {
            return;
        }

        String title = bundle.getString("title");
        String msg   = bundle.getString("message");
        String data  = bundle.getString("data");

        ApplicationInfo ai   = ctx.getApplicationInfo();
	    // getIdentifier returns 0 when no drawable has that name, and the app icon is used
	    // instead.
	    int notificationIcon = ctx.getResources().getIdentifier("fp__gcm_icon", "drawable", ctx.getPackageName());
        if (notificationIcon == 0) {
            notificationIcon = ai.icon;
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This is null when the package has no launcher activity; the null is still passed on.
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (null != launchIntent) {
            // The data extra and action let the launched activity tell that it was opened from
            // this notification.
            launchIntent.putExtra("data", data);
            launchIntent.setAction(ACTION_LOCAL_PUSH);
        }

        FPLocalPush.showNotification(ctx, title, msg, notificationIcon, sound, launchIntent);
    }
}
