/*
 * Gives Unity static access to device, locale, screen, memory and identifier details, mostly by
 * delegating to DeviceUtils with the current activity from ContextUtils. A few methods do their
 * own work. getGAID fetches the advertising id by reflection on a background thread and returns it
 * through UnitySendMessage, caching it in a static field. showAlert builds a dialog on the UI
 * thread, and the notification methods check the app's notification state or open its settings.
 * Methods that read the current activity need one to exist when they are called.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

public class ObterexSdkUtilsWrapper {
    private static final String LOG_TAG = ObterexSdkUtilsWrapper.class.getSimpleName();
    /**
     * Receiver for the advertising id callback; only getGAID uses it, so it must be set before
     * that call.
     */
    private static String gameObject;
    /**
     * Cached advertising id, null until the first lookup finishes and then either the id or
     * "error"; it is never cleared, so a failed lookup is not retried.
     */
    private static String googlePlayAdId;
    public static void setGameObject(String gameObject) {
        ObterexSdkUtilsWrapper.gameObject = gameObject;
    }

    public static String getTotalMemory() {
        return DeviceUtils.getTotalMemory();
    }

    public static String getAvailableMemory() {
        return DeviceUtils.getAvailableMemory(ContextUtils.getCurrentActivity());
    }

    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    public static String getLanguage() {
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenSize() {
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenOrientation() {
        return DeviceUtils.getScreenOrientation(Configuration.SCREENLAYOUT_LONG_MASK);
    }

    public static String getScreenDensity() {
        return DeviceUtils.getScreenDensity(ContextUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getDisplayWidth() {
        return DeviceUtils.getDisplayWidth(ContextUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    public static String getDisplayHeight() {
        return DeviceUtils.getDisplayHeight(ContextUtils.getCurrentActivity().getResources().getDisplayMetrics());
    }

    /**
     * The id is returned through a Unity callback, not as a return value. While the first lookup
     * is still running the cache is null, so repeated calls each start another thread.
     */
    public static void getGAID() {
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The class is resolved by name, so it is needed only at run time; if it
                        // is absent, the catch below sends "error".
                        String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
                        String staticMethodName = "getAdvertisingIdInfo";
                        Class[] staticParameterTypes = new Class[]{Context.class};
                        Object[] staticArguments = new Object[]{ContextUtils.getCurrentActivity()};
                        Object adInfo = ReflectionUtils.invokeStaticMethod(className, staticMethodName, staticParameterTypes, staticArguments);

                        String instanceMethodName = "getId";
                        // getId takes no arguments, hence the null argument list.
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfo, instanceMethodName, null);

                        UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidCallback", googlePlayAdId);
                        KGLog.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        // Failure is cached as "error", so later calls replay it at once instead
                        // of trying again.
                        googlePlayAdId = "error";
                        UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidCallback", "error");
                        KGLog.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        } else {
            // A cached value, including "error", is sent straight away on the calling thread.
            UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidCallback", googlePlayAdId);
        }
    }

    public static String getAndroidID() {
        return DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity());
    }

    public static String getAndroidIMEI() {
        return DeviceUtils.getDeviceId(ContextUtils.getCurrentActivity());
    }

    public static void showAlert(final String title, final String message, final String confirmBtn) {
        final Activity activity = ContextUtils.getCurrentActivity();

        // The dialog is created and shown inside runOnUiThread because views must be built on the
        // UI thread, while Unity calls arrive on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each button dismisses its own dialog, and no field keeps a dialog once it is closed.
                final MaterialDialog materialDialog = new MaterialDialog(activity);
                materialDialog.setTitle(title).setMessage(message).setPositiveButton(confirmBtn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        materialDialog.dismiss();
                    }
                });
                materialDialog.show();
            }
        });
    }

    public static String getCurrentTimeZone() {
        return DeviceUtils.getCurrentTimeZone();
    }

    public static String getAndroidAppMetadataValue(String key) {
        return DeviceUtils.getAndroidAppMetadataValue(key);
    }

    public static String getAndroidActivityMetadataValue(String key) {
        return DeviceUtils.getAndroidActivityMetadataValue(key);
    }

    /**
     * 判断通知权限是否已经打开
     */
    public static boolean isNotificationEnable() {
        // The application context is used for the check, so only the current activity's existence
        // matters, not its state.
        Context context = ContextUtils.getCurrentActivity().getApplicationContext();
        boolean isOpened = NotificationManagerCompat.from(context).areNotificationsEnabled();
        KGLog.i("[sdk-log]", "[ObterexSdkUtilsWrapper | isNotificationEnable] ==> enabled=" + isOpened);
        return isOpened;
    }

    /**
     * 打开通知设置界面
     */
    public static void openNotificationSetting() {
        KGLog.i("[sdk-log]", "[ObterexSdkUtilsWrapper | openNotificationSetting]");
        Context appContext = ContextUtils.getCurrentActivity().getApplicationContext();

        Intent intent = new Intent();
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On GINGERBREAD and later this opens the app's general details screen for this package,
        // from which notifications can be reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", appContext.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", appContext.getPackageName());
        }
        appContext.startActivity(intent);
    }

    public static int judgeDeviceLevel() {
        return DeviceUtils.getDeviceLevel();
    }

    public static int judgeRAMLevel() {
        return DeviceUtils.judgeRAMLevel();
    }

    public static int judgeCPULevel() {
        return DeviceUtils.judgeCPULevel();
    }

    public static String getDeviceId() {
        return DeviceUtils.getDeviceUUID(ContextUtils.getCurrentActivity());
    }

    /**
     * Asks a vendor system class, loaded by name, whether this package was preinstalled. Any
     * failure, including the class being absent, is logged and yields false.
     */
    public static boolean isMiuiPreinstallApp() {
        try {
            Class<?> miuiInitClass = Class.forName("miui.os.MiuiInit");
            Method method = miuiInitClass.getMethod("isPreinstalledPAIPackage", String.class);
            // The method is static, so the receiver is null; the boxed result is unboxed to
            // boolean.
            return (boolean) method.invoke(null, ContextUtils.getCurrentActivity().getPackageName());
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "[ObterexSdkUtilsWrapper|isMiuiPreinstallApp]==> isPreinstalledPAIPackage failed", e);
        }
        return false;
    }

    public static boolean checkGooglePlayServices() {
        return DeviceUtils.checkGooglePlayServices();
    }

    public static boolean isSupportExtKeyboard() {
        // Reads resources from UnityPlayer's activity rather than from ContextUtils, unlike the
        // other methods here.
        Resources resources = UnityPlayer.currentActivity.getResources();
        // Android keyboard values rise from KEYBOARD_UNDEFINED (0) through KEYBOARD_NOKEYS (1), so
        // only QWERTY (2) or 12-key (3) keyboards return true.
        return resources.getConfiguration().keyboard > Configuration.KEYBOARD_NOKEYS;
    }
}
