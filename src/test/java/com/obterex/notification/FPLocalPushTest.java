/*
 * Schedules local pushes through FPLocalPush and NotificationServiceBridge and checks them in
 * Robolectric's alarm and notification shadows: a delayed push is an alarm that, when fired, posts
 * the notification, and cancelling removes the alarms before anything is posted.
 * NotificationServiceBridge keeps a static request-code counter across calls and tests, so setUp
 * sets it to 0 before each test. Delays are in seconds, and the last argument asks for a repeating
 * alarm whose interval is the delay, or one day for a timed push.
 */
package com.obterex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FPLocalPushTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        activity = TestGame.install();
        UnityPlayer.currentActivity = activity;
        // The static counter would otherwise carry over from earlier tests and break the counts
        // checked at the end.
        NotificationServiceBridge.REQUEST_CODE = 0;
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aDelayedPushPostsItsNotificationWhenTheAlarmRuns() throws Exception {
        // A launcher activity is registered so the notification's tap intent has a game to resolve
        // to.
        ComponentName game = new ComponentName(activity, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        long now = System.currentTimeMillis();
        FPLocalPush.sendDelayNotification("energy", "Energy full", "Come back and play", "{\"tab\":\"home\"}", "", 5, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A delay of 5 means seconds: the alarm falls 5000 to 5999 ms after now.
        assertTrue(alarm.triggerAtTime - now >= 5000 && alarm.triggerAtTime - now < 6000);
        // Nothing is posted until the alarm fires.
        assertEquals(0, notifications.size());

        // Firing delivers the alarm's intent; idling lets the notification it leads to be posted.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Energy full", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // a tap opens the game with the push's data
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(game, tap.getComponent());
        assertEquals("{\"tab\":\"home\"}", tap.getStringExtra("data"));

        // the game clears what was shown when it comes back
        ObterexSdk.onStart(activity);
        assertEquals(0, notifications.size());
    }

    @Test
    public void aCancelledPushPostsNothing() {
        UnityPlayer.currentActivity = null; // a plain Android game
        // Two pending alarms, one repeating; cancelAllNotice removes both, so neither ever posts.
        FPLocalPush.sendDelayNotification("a", "A", "first", "", "", 5, false);
        FPLocalPush.sendDelayNotification("b", "B", "second", "", "", 60, true);
        assertEquals(2, alarms.getScheduledAlarms().size());
        FPLocalPush.cancelAllNotice();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());
    }

    @Test
    public void timedPushesFireAtTheNextGivenTimeAndRepeatDaily() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        // One minute ago, at second 0, repeating; hour, minute and second are passed separately.
        FPLocalPush.sendTimedNotification("t", "T", "timed", "", "", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 0, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar fire = Calendar.getInstance();
        // the time is read twice as the alarm is set, so it may come a few milliseconds early
        fire.setTimeInMillis(alarm.triggerAtTime + 500);
        assertEquals(past.get(Calendar.HOUR_OF_DAY), fire.get(Calendar.HOUR_OF_DAY));
        assertEquals(past.get(Calendar.MINUTE), fire.get(Calendar.MINUTE));
        assertEquals(0, fire.get(Calendar.SECOND));
        // a time already gone today is tomorrow's
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // That time has passed today, so the first alarm is tomorrow's, less than a day from now,
        // and it repeats every 86,400,000 ms.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 24 * 60 * 60 * 1000L);
        assertEquals(24 * 60 * 60 * 1000L, alarm.interval);

        // For a delayed push the repeat interval is the delay itself: 90 seconds gives 90,000 ms.
        FPLocalPush.sendDelayNotification("r", "R", "repeat", "", "", 90, true);
        assertEquals(90 * 1000L, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void unityClearsAlarmsFromARequestCodeDown() {
        NotificationServiceBridge bridge = new NotificationServiceBridge();
        for (int i = 0; i < 4; i++) {
            // Each send schedules one alarm and takes the next request code, so four sends leave
            // the counter at 4.
            bridge.sendNotification("n" + i, "T" + i, "text " + i, "", "", 30);
        }
        assertEquals(4, alarms.getScheduledAlarms().size());
        // from Android 12 a pending intent must say whether it is mutable
        assertTrue(alarms.getNextScheduledAlarm().operation.isImmutable());
        // Clearing from code 1 down removes two of the four alarms and leaves the counter at 4;
        // the no-argument form removes the rest and resets it to 0.
        bridge.clearAllNotificationAlarm(1);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(4, NotificationServiceBridge.REQUEST_CODE);
        bridge.clearAllNotificationAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, NotificationServiceBridge.REQUEST_CODE);
    }
}
