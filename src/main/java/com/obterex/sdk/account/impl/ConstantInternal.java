/*
 * Groups the SDK's internal integer and string constants into nested holder classes by use: page
 * types, HTTP and result codes, verify and login types, and shared-preference keys. ConfigManager
 * reads LoginType for its default login type and Shared for its preference keys.
 */
package com.obterex.sdk.account.impl;

public class ConstantInternal {
    public static class ViewGroup {
        public static final String GROUP_ID = "fp-user-center";
    }

    public static class ActionCode {
        public static final int PAGE_TYPE_SWITCH = 1;
        public static final int PAGE_TYPE_BIND_ROLE = 2;
        //The authentication page
        public static final int PAGE_TYPE_VERIFY = 3;
    }

    public static class HttpCode {
        //The http failure
        public static final int E_HTTP_ERROR = 101000;
        public static final int HTTP_400 = 400;
        public static final int HTTP_403 = 403;
        public static final int HTTP_500 = 500;
    }

    public static class VerifyCode {

        public static final int KEY_CODE_LOGIN = 1;
        public static final int KEY_CODE_BIND = 2;
        public static final int KEY_CODE_UNBIND = 3;
        /**
         * These phone and email values (1, 2) differ from the LoginType ones (101, 102); the two
         * sets are not interchangeable.
         */
        public static final int KEY_LOGIN_TYPE_PHONE = 1;
        public static final int KEY_LOGIN_TYPE_EMAIL = 2;

    }

    public static class Code {
        /**
         * Zero is the success code. The negative codes below and the six-digit HTTP codes sit in
         * separate ranges, so they cannot collide with it.
         */
        public static final int HTTP_CODE_SUCCESS = 0;


        public static final int ERROR_CODE_NO_INIT = -10000;

        public static final int CODE_BIND_VIEW_CLOSED = -20000;

        public static final int CODE_VERIFY_VIEW_FAIL = -30000;

        public static final int HTTP_SESSION_INVALID = 110002;
        public static final int HTTP_REQUEST_SM = 110011;


    }

    public static class LoginType {
        //The login type tag
        public static final int KEY_LOGIN_TYPE_ACCOUNT = 114;
        public static final int KEY_LOGIN_TYPE_FACEBOOK = 10;
        public static final int KEY_LOGIN_TYPE_PHONE = 101;
        public static final int KEY_LOGIN_TYPE_EMAIL = 102;
        public static final int KEY_LOGIN_TYPE_GOOGLE = 13;
        public static final int KEY_LOGIN_TYPE_TW = 16;
        public static final int KEY_LOGIN_QUICK_LOGIN = 10086;
    }

    /**
     * Shared-preference key names. Renaming one leaves values already saved under the old name
     * unreadable; for example, ConfigManager would stop finding its saved config.
     */
    public static class Shared {
        public static final String CONFIG_SP = "FP_SDK_CONFIG";
        public static final String CSC_COUNTRY_SP = "FP_SDK_CSC";
        public static final String LOGIN_CURRENT_SP = "FP_SDK__ACCOUNT_LOGIN_CURRENT";
        public static final String LOGIN_HISTORY_SP = "FP_SDK__ACCOUNT_LOGIN_HISTORY";
    }
}
