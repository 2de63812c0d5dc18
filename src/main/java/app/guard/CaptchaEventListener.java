/*
 * Turns captcha SDK callbacks into JSON messages for the holder of the shared GuardManager.
 * Validate and error events build an object with code, message and type keys and pass it to
 * holder.onMessage. They are dropped while no holder is set. Ready and close events are only
 * logged.
 */
package app.guard;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaListener;

import org.json.JSONObject;

public class CaptchaEventListener implements CaptchaListener {

    /**
     * The holder is read from this manager on each callback, so a holder set after construction
     * still gets messages.
     */
    public final GuardManager guard;

    public CaptchaEventListener(GuardManager guardManager) {
        this.guard = guardManager;
    }

    @Override
    public void onReady() {
        KGLog.i("[sdk-log-guard]", "[KGGuard|showVerificationCode]==> onReady");
    }

    @Override
    public void onValidate(String result, String validate, String msg) {
        KGLog.i_F("[sdk-log-guard]", "[KGGuard|showVerificationCode|onValidate]==> result:{0}, validate:{1}, msg:{2}", result, validate, msg);
        if (this.guard.holder == null) return;

        JSONObject verification = new JSONObject();

        // The check ignores case, so "TRUE" also counts as success; any other result takes the
        // error branch and carries no validate token.
        if ("true".equals(result.toLowerCase())) {
            JsonUtil.put(verification, "code", 0);
            JsonUtil.put(verification, "message", msg);
            JsonUtil.put(verification, "validate", validate);
            JsonUtil.put(verification, "type", "verification_success");
        } else {
            // 1005 marks a failed validation, apart from the 1000–1004 codes that onError reports
            // for SDK errors.
            JsonUtil.put(verification, "code", 1005);
            JsonUtil.put(verification, "message", msg);
            JsonUtil.put(verification, "type", "verification_error");
        }

        this.guard.holder.onMessage(verification);
    }

    @Override
    public void onClose(Captcha.CloseType closeType) {
        KGLog.i("[sdk-log-guard]", "[KGGuard|showVerificationCode|onClose]==> closeType: ", closeType);
    }

    @Override
    public void onError(int errorCode, String msg) {
        KGLog.e_F("[sdk-log-guard]", "[KGGuard|showVerificationCode|onError]==> code: {0}, msg: {1}", errorCode, msg);

        if (this.guard.holder == null) return;
        // Map the captcha SDK error code to the code reported to the game
        int eCode;
        switch (errorCode) {
            // For example, SDK code 502 or 503 becomes 1002, and any unlisted code falls to the
            // default 1000.
            case 1004:
                eCode = 1001;
                break;
            case 2001:
                eCode = 1003;
                break;
            case 501:
                eCode = 1004;
                break;
            case 502:
            case 503:
                eCode = 1002;
                break;
            default:
                eCode = 1000;
                break;
        }

        JSONObject result = new JSONObject();
        JsonUtil.put(result, "code", eCode);
        JsonUtil.put(result, "message", msg);
        JsonUtil.put(result, "type", "verification_error");
        this.guard.holder.onMessage(result);
    }
}
