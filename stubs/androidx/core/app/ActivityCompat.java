/*
 * Stand-in for androidx.core's ActivityCompat (androidx core is an AAR, not a plain jar on Maven
 * Central): the permission-result callback type the SDK's views implement.
 */
package androidx.core.app;

public class ActivityCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
