/*
 * Stand-in for the captcha service's listener (com.netease.nis.captcha, an outside service's AAR that
 * can't be had here): the four callbacks the guard implements.
 */
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onReady();

    void onValidate(String result, String validate, String msg);

    void onClose(Captcha.CloseType closeType);

    void onError(int code, String msg);
}
