package com.obterex.sdk.social.facebook;

/**
 * The Social module's Facebook helper ("facebook"): Facebook login and logout.
 */
public class ObterexFacebookHelper {
    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    /** Logs the user out of Facebook on this device. */
    public void logout() {
    }
}
