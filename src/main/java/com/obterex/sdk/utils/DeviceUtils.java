/*
 * Gathers the device, package and screen facts the SDK reports. initDeviceInfo fills the public
 * static fields once from the current context, and the other methods read fresh values on each
 * call. Lookups that need a context take it from ContextUtils, the current activity or else the
 * application, and most of them catch failures and return null, 0 or a fixed string instead of
 * throwing. A device tier is derived from total RAM and the fastest core's clock, and text can be
 * hashed with MD5 or HMAC-SHA256 into fixed-width lower-case hex.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** What the SDK reports of the device, the game's package and the screen. */
public class DeviceUtils {

    /**
     * Filled by initDeviceInfo and null until it runs; BATTERY_INFO and NETWORK_INFO also stay
     * null if there is no context at that time.
     */
    public static String ROM_GB;
    public static String GPU_TYPE;
    public static String BATTERY_INFO;
    public static String RESOLUTION_INFO;
    public static String DISPLAY_SIZE;
    public static String NETWORK_INFO;
    public static String oaid;

    /** Reads the device facts that don't change while the game runs. */
    public static void initDeviceInfo() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Total size of the data partition in whole GiB, rounded: 128,000,000,000 bytes /
            // 1,073,741,824 is about 119.2, giving "119".
            ROM_GB = String.valueOf(Math.round(stat.getTotalBytes() / (1024.0 * 1024 * 1024)));
        } catch (Exception e) {
            // An empty string, not null, marks a partition that could not be read.
            ROM_GB = "";
        }
        GPU_TYPE = Build.HARDWARE;
        DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
        RESOLUTION_INFO = dm.widthPixels + "x" + dm.heightPixels;
        // Diagonal in inches from pixels over dpi on each axis: 1080x2400 at 400 dpi gives 2.7 and
        // 6.0, sqrt(7.29 + 36) is about 6.58, stored as "6.6"; Locale.US keeps the decimal point a
        // dot whatever the device language.
        DISPLAY_SIZE = String.format(Locale.US, "%.1f",
                Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2)));
        Context context = ContextUtils.getContext();
        if (context != null) {
            // A null receiver registers nothing and returns the last sticky battery broadcast, so
            // this reads the level once without listening for changes.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                // -1 when the broadcast carries no level extra.
                BATTERY_INFO = String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            }
            try {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // "none" means no active network; any exception reading the connectivity service
                // gives "unknown" instead.
                NETWORK_INFO = info == null ? "none" : info.getTypeName();
            } catch (Exception e) {
                NETWORK_INFO = "unknown";
            }
        }
    }

    /**
     * With no context the first call throws, and both metadata readers turn that into null through
     * their catch blocks.
     */
    private static Bundle appMetaData() throws PackageManager.NameNotFoundException {
        Context context = ContextUtils.getContext();
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        return info.metaData;
    }

    public static String getAndroidAppMetadataValue(String key) {
        try {
            Bundle metaData = appMetaData();
            // String.valueOf returns non-string metadata as text, so an integer value 5 comes back
            // as "5"; a missing bundle or key gives null.
            return metaData == null || metaData.get(key) == null ? null : String.valueOf(metaData.get(key));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidActivityMetadataValue(String key) {
        try {
            Activity activity = ContextUtils.getCurrentActivity();
            // Reads the metadata of the current activity's own manifest entry; a null current
            // activity throws and is returned as null.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            return info.metaData == null || info.metaData.get(key) == null ? null : String.valueOf(info.metaData.get(key));
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text; null for null. */
    public static String md5(String text) {
        if (text == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 keeps the digest non-negative, and %032x puts back the
            // leading zeros it would drop, so a digest whose first byte is 0x0a still yields 32
            // characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Lower-case hex HMAC-SHA256 of data with key. */
    public static String encryptHmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // 32 bytes of HMAC become exactly 64 hex characters; a null data or key throws instead of
        // returning null.
        return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
    }

    public static String getGameVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getGameVersionCode(Context context) {
        try {
            // 0 stands for a version code that could not be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceHardware() {
        return Build.HARDWARE;
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /** The IMEI; null where the app may not read it. */
    public static String getDeviceId(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** This device's id, made once (from the Android id when there is one) and kept. */
    public static String getDeviceUUID(Context context) {
        // Once stored, the same id is returned on every later call, whatever the context.
        String uuid = LocalStorageUtils.retrieve("DEVICE_UTILS_UUID", null);
        if (uuid == null) {
            String androidId = context == null ? null : getAndroidId(context);
            // A name-based UUID from the Android id comes out the same each time it is made from
            // that id; without one a random UUID is used. If the store has no context nothing is
            // kept, so each call makes a new id.
            uuid = androidId == null || androidId.isEmpty() ? UUID.randomUUID().toString()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            LocalStorageUtils.save("DEVICE_UTILS_UUID", uuid);
        }
        return uuid;
    }

    /** The Wi-Fi MAC address; null when the device has none to read. */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface nif = NetworkInterface.getByName("wlan0");
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) return null;
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two hex digits joined by colons, a negative byte such as -1
                // giving "ff".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        // A null context leaves the MemoryInfo at its zero defaults, so getRamMB then gives 0 and
        // judgeRAMLevel gives 1.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        Context context = ContextUtils.getContext();
        if (context != null) {
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        }
        return info;
    }

    public static long getRamMB() {
        // Integer division truncates: 3,900,000,000 bytes gives 3719 MB.
        return memoryInfo().totalMem / (1024 * 1024);
    }

    /** The fastest core's top frequency in kHz; 0 when unknown. */
    public static long getCPUMaxFreqKHz() {
        long max = 0;
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            // One sysfs file per core; a core whose file is missing or unreadable is skipped, and
            // if none can be read the result stays 0.
            try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"))) {
                max = Math.max(max, Long.parseLong(reader.readLine().trim()));
            } catch (Exception e) {
                // this core tells nothing
            }
        }
        return max;
    }

    /** 1 (below 3 GB), 2 (below 6 GB) or 3. */
    public static int judgeRAMLevel() {
        long mb = getRamMB();
        // 4096 MB gives 2, 6144 MB or more gives 3, and an unreadable total of 0 gives 1.
        return mb < 3 * 1024 ? 1 : mb < 6 * 1024 ? 2 : 3;
    }

    /** 1 (below 2 GHz or unknown), 2 (below 2.6 GHz) or 3. */
    public static int judgeCPULevel() {
        long khz = getCPUMaxFreqKHz();
        // Cores topping out at 1,800,000 and 2,400,000 kHz give a maximum of 2,400,000, which is
        // level 2.
        return khz < 2000000 ? 1 : khz < 2600000 ? 2 : 3;
    }

    /** The lower of the RAM and CPU levels. */
    public static int getDeviceLevel() {
        // RAM level 3 with CPU level 1 gives 1, so the weaker resource decides the tier.
        return Math.min(judgeRAMLevel(), judgeCPULevel());
    }

    /** This process's share of one CPU since it started, in percent. */
    public static float getProcessCpuRate() {
        try {
            long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
            // CPU time over wall time since the process started: 2,500 ms of CPU in 10,000 ms
            // alive gives 25.0; a non-positive age gives 0 rather than dividing by zero.
            return alive <= 0 ? 0 : 100f * Process.getElapsedCpuTime() / alive;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getSystemAvaialbeMemorySize() {
        return getAvailableMemory(ContextUtils.getContext());
    }

    /** Total RAM in MB. */
    public static String getTotalMemory() {
        return String.valueOf(getRamMB());
    }

    /** Available RAM in MB. */
    public static String getAvailableMemory(Context context) {
        // Unlike getRamMB, a missing context gives null here, not a zero figure.
        if (context == null) return null;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return String.valueOf(info.availMem / (1024 * 1024));
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountry(Locale locale) {
        return locale.getCountry();
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static boolean isNotificationEnable(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }

    /** Whether Google Play services is installed. */
    public static boolean checkGooglePlayServices() {
        try {
            // Any failure, including a null context, reads as not installed.
            ContextUtils.getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkPlayServices() {
        return checkGooglePlayServices();
    }

    private static int screenLayout(int mask) {
        Context context = ContextUtils.getContext();
        Configuration config = context == null ? null : context.getResources().getConfiguration();
        // Masks the configuration's screenLayout bits; with no context the result is 0, which the
        // callers below treat as phone, undefined and notlong.
        return config == null ? 0 : config.screenLayout & mask;
    }

    /** "tablet" for a large or bigger screen, else "phone". */
    public static String getDeviceType(int sizeMask) {
        // The caller must pass the size mask; SCREENLAYOUT_SIZE_LARGE and SCREENLAYOUT_SIZE_XLARGE
        // are the two sizes at or above the threshold.
        return screenLayout(sizeMask) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getScreenSize(int sizeMask) {
        switch (screenLayout(sizeMask)) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
            // 0 from a missing context, or a mask that is not the size mask, falls here.
            default: return "undefined";
        }
    }

    /** "long" or "notlong" (the screen's aspect, by the long mask). */
    public static String getScreenOrientation(int longMask) {
        // Only a long mask can produce SCREENLAYOUT_LONG_YES, so any other mask always gives
        // "notlong".
        return screenLayout(longMask) == Configuration.SCREENLAYOUT_LONG_YES ? "long" : "notlong";
    }

    public static String getScreenDensity(DisplayMetrics dm) {
        return String.valueOf(dm.densityDpi);
    }

    public static String getDisplayWidth(DisplayMetrics dm) {
        return String.valueOf(dm.widthPixels);
    }

    public static String getDisplayHeight(DisplayMetrics dm) {
        return String.valueOf(dm.heightPixels);
    }
}
