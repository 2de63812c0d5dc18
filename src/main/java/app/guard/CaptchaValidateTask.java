/*
 * Runnable that builds a captcha configuration from its stored id, language and close-button flag
 * and starts validation. Results come back through a new CaptchaEventListener bound to the same
 * GuardManager.
 */
package app.guard;

import com.lorlabex.tools.KGTools;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;

public class CaptchaValidateTask implements Runnable {

    public final String captchaId;
    public final boolean hideCloseButton;
    public final CaptchaConfiguration.LangType langType;
    public final GuardManager guard;

    public CaptchaValidateTask(GuardManager guardManager, String captchaId, boolean hideCloseButton, CaptchaConfiguration.LangType langType) {
        this.guard = guardManager;
        this.captchaId = captchaId;
        this.hideCloseButton = hideCloseButton;
        this.langType = langType;
    }

    @Override
    public void run() {
        // Taps outside the dialog do not dismiss it and the default fallback is off. The
        // configuration is built against the activity from KGTools.getActivity().
        CaptchaConfiguration configuration = new CaptchaConfiguration.Builder()
                .captchaId(this.captchaId)
                .languageType(this.langType)
                .hideCloseButton(this.hideCloseButton)
                .touchOutsideDisappear(false)
                .useDefaultFallback(false)
                .listener(new CaptchaEventListener(this.guard))
                .build(KGTools.getActivity());
        // init applies the configuration before validate shows the captcha.
        Captcha.getInstance().init(configuration).validate();
    }
}
