/*
 * Checks ObterexSdkUtilsWrapper, the device and utility calls Unity makes, against what the
 * Robolectric device itself reports. setUp stores a fixed Android id before installing the game
 * and points UnityPlayer.currentActivity at the installed activity, and every test runs after
 * that. Most getters are compared with values read back from the same resources, locale, time zone
 * and settings, so the test holds whatever the device's defaults are. The GAID lookup is
 * asynchronous and is checked through the message it adds to UnityPlayer.messages. The alert test
 * follows a dialog from shown to dismissed by its button, and the last test checks the settings
 * intent that gets started.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.obterex.sdk.TestGame;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkUtilsWrapperTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A fixed Android id, written before the game is installed, gives getAndroidID and
        // getDeviceId a known input.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        activity = TestGame.install();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void deviceGettersAnswerWithThisDevicesValues() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Configuration config = activity.getResources().getConfiguration();
        // The expected id is read back from settings instead of repeating the literal.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("android", ObterexSdkUtilsWrapper.getOsName());
        assertEquals(Build.VERSION.RELEASE, ObterexSdkUtilsWrapper.getOsVersion());
        assertEquals(Build.MODEL, ObterexSdkUtilsWrapper.getDeviceName());
        assertEquals(Locale.getDefault().getLanguage(), ObterexSdkUtilsWrapper.getLanguage());
        assertEquals(Locale.getDefault().getCountry(), ObterexSdkUtilsWrapper.getCountry());
        assertEquals(TimeZone.getDefault().getID(), ObterexSdkUtilsWrapper.getCurrentTimeZone());
        // The wrapper returns sizes as strings, so the metrics are turned into strings before
        // comparing.
        assertEquals(String.valueOf(dm.widthPixels), ObterexSdkUtilsWrapper.getDisplayWidth());
        assertEquals(String.valueOf(dm.heightPixels), ObterexSdkUtilsWrapper.getDisplayHeight());
        assertEquals(String.valueOf(dm.densityDpi), ObterexSdkUtilsWrapper.getScreenDensity());
        // "normal" and "phone" are fixed expectations for the default Robolectric screen.
        assertEquals("normal", ObterexSdkUtilsWrapper.getScreenSize());
        assertEquals("phone", ObterexSdkUtilsWrapper.getDeviceType());
        assertEquals(androidId, ObterexSdkUtilsWrapper.getAndroidID());
        // Expects the test app's CHANNEL entry to read "googleplay".
        assertEquals("googleplay", ObterexSdkUtilsWrapper.getAndroidAppMetadataValue("CHANNEL"));
        // the device's id is made from its Android id
        assertEquals(UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString(), ObterexSdkUtilsWrapper.getDeviceId());
        // Configuration.KEYBOARD_UNDEFINED is 0 and KEYBOARD_NOKEYS is 1, so "> 1" means a QWERTY
        // (2) or 12-key (3) keyboard.
        assertEquals(config.keyboard > 1, ObterexSdkUtilsWrapper.isSupportExtKeyboard());
        // The test device has no Play services, so this is false.
        assertFalse(ObterexSdkUtilsWrapper.checkGooglePlayServices());
        assertFalse(ObterexSdkUtilsWrapper.isMiuiPreinstallApp());

        assertTrue(ObterexSdkUtilsWrapper.isNotificationEnable());
        // Switching notifications off through the NotificationManager shadow between the two calls
        // shows that the wrapper asks again on each call.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(ObterexSdkUtilsWrapper.isNotificationEnable());
    }

    @Test
    public void getGaidAnswersUnity() throws Exception {
        ObterexSdkUtilsWrapper.setGameObject("SdkUtils");
        // The count before the call marks where the new message will sit, so messages from earlier
        // steps are skipped.
        int before = UnityPlayer.messages.size();
        ObterexSdkUtilsWrapper.getGAID();
        // getGAID answers later, so the test waits for a new message instead of reading right
        // away.
        TestGame.await(() -> UnityPlayer.messages.size() > before);
        // A message holds the game object name, the method name and the payload, in that order.
        String[] message = UnityPlayer.messages.get(before);
        assertEquals("SdkUtils", message[0]);
        assertEquals("OnObterexSdkUtilsGetGaidCallback", message[1]);
        // no Play services on this device: the lookup answers "error"
        assertEquals("error", message[2]);
    }

    @Test
    public void showAlertShowsADialogThatItsButtonCloses() throws Exception {
        ObterexSdkUtilsWrapper.showAlert("Server notice", "Maintenance at 3:00", "Got it");
        // The dialog may appear after the call returns, so the test waits for it.
        TestGame.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Server notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Maintenance at 3:00", shadowOf(dialog).getMessage().toString());
        assertEquals("Got it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button must dismiss the dialog, which is also awaited.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestGame.await(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openNotificationSettingOpensThisAppsSettings() {
        ObterexSdkUtilsWrapper.openNotificationSetting();
        // The started intent is read from the application shadow, which records what the activity
        // started.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is "package:" followed by the app's package name, e.g. "package:" +
        // activity.getPackageName().
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
