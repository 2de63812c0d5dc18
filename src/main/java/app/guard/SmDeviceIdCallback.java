/*
 * Wraps the anti-fraud device id in a JSON message with code 0, message "ok", the id under "data"
 * and type "sm_device_id", and passes it to the GuardManager's holder.
 */
package app.guard;

import com.ishumei.smantifraud.SmAntiFraud;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public class SmDeviceIdCallback implements SmAntiFraud.IDeviceIdCallback {

    public final GuardManager guard;

    public SmDeviceIdCallback(GuardManager guardManager) {
        this.guard = guardManager;
    }

    @Override
    public void onResult(String data) {
        JSONObject result = new JSONObject();

        JsonUtil.put(result, "code", 0);
        JsonUtil.put(result, "message", "ok");
        JsonUtil.put(result, "data", data);

        JsonUtil.put(result, "type", "sm_device_id");
        this.guard.holder.onMessage(result);
    }
}
