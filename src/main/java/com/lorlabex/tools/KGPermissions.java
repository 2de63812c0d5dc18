/*
 * Asks Android for the missing permissions and fans the activity's later result out to a shared
 * static list of listeners. register and unregister change that list under the class lock.
 * onRequestPermissionsResult copies the list under the same lock before it calls each listener.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the SDK's views. The game's activity hands its onRequestPermissionsResult
 * to onRequestPermissionsResult here, which passes it to every registered callback.
 */
public final class KGPermissions {
    private static final List<ActivityCompat.OnRequestPermissionsResultCallback> CALLBACKS = new ArrayList<>();

    private KGPermissions() {}

    /** Requests the permissions not yet granted; true when it did (the result comes later). */
    public static boolean isNeedRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Only permissions not yet granted are requested. When all are granted, nothing is asked
        // and false comes back, so the caller can go on at once.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) return false;
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return true;
    }

    public static synchronized void registerRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback callback) {
        // A listener already in the list is not added again, so one result never reaches it twice.
        if (!CALLBACKS.contains(callback)) CALLBACKS.add(callback);
    }

    public static synchronized void unregisterRequestPermissionsResultCallback(ActivityCompat.OnRequestPermissionsResultCallback callback) {
        CALLBACKS.remove(callback);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<ActivityCompat.OnRequestPermissionsResultCallback> callbacks;
        synchronized (KGPermissions.class) {
            // The loop runs over a copy, so a callback can unregister itself during it without a
            // ConcurrentModificationException, and no callback runs while the lock is held.
            callbacks = new ArrayList<>(CALLBACKS);
        }
        for (ActivityCompat.OnRequestPermissionsResultCallback callback : callbacks) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
