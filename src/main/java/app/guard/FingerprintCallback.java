/*
 * Wraps each device-fingerprint result in a JSON message with code 0, message "ok", the value
 * under "data" and a type key, then passes it to the GuardManager's holder. Errors are only
 * logged.
 */
package app.guard;

import com.obterex.device.fingerprint.DeviceFingerCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class FingerprintCallback implements DeviceFingerCallback {

    public final GuardManager guard;

    public FingerprintCallback(GuardManager guardManager) {
        this.guard = guardManager;
    }

    @Override
    public void onError(String error) {
        KGLog.d("[sdk-log-guard]", "FPDeviceFinger onError:" + error);
    }

    @Override
    public void onDeviceId(String data) {
        JSONObject result = new JSONObject();

        JsonUtil.put(result, "code", 0);
        JsonUtil.put(result, "message", "ok");
        JsonUtil.put(result, "data", data);

        JsonUtil.put(result, "type", "fp_deviceId");
        this.guard.holder.onMessage(result);
    }

    @Override
    public void onDeviceToken(String data) {
        JSONObject result = new JSONObject();

        JsonUtil.put(result, "code", 0);
        JsonUtil.put(result, "message", "ok");
        JsonUtil.put(result, "data", data);

        // Token results use the same "sm_device_id" type as SmDeviceIdCallback.
        JsonUtil.put(result, "type", "sm_device_id");
        this.guard.holder.onMessage(result);
    }
}
