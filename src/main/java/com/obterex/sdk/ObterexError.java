/*
 * Each constant pairs a numeric code with an English message. fromCode maps a code back to its
 * constant, and toJsonString renders a constant, with any extra and data set on it, as a JSON
 * object. The codes are grouped by thousands: 1xxx general, 2xxx account, 3xxx payment.
 */
package com.obterex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's errors. The int values are what the SDK's servers send in their "error" field.
 */
public enum ObterexError {
    /**
     * 1000 is also what fromCode returns for any code it does not know.
     */
    ErrorUnspecific(1000, "Unspecific error."),
    SdkNotInstall(1001, "Obterex SDK is not installed."),
    ReflectionError(1002, "The module or method called is not available."),
    UserCanceledAction(1003, "The user canceled the action."),

    LoginFailed(2001, "Login failed."),
    FailedToParseAccountResponse(2002, "Failed to parse the account server's response."),
    FailedToConnectToAccountServer(2003, "Failed to connect to the account server."),
    FailedToBindWithSocialID(2004, "Failed to bind with the social account."),
    FailedChangePassword(2005, "Failed to change the password."),
    UserNotLoggedIn(2006, "No user is logged in."),
    EmailNotFound(2007, "The email address was not found."),
    BadPlatformType(2008, "Bad platform type."),
    UnknownAccountType(2009, "Unknown account type."),
    InvalidAuthToken(2010, "The auth token is invalid."),
    SessionExpired(2011, "The session has expired."),
    AccountCanceled(2012, "The account has been canceled."),
    RepeatBind(2013, "The account is already bound."),
    AccountBoundToOther(2014, "The account is bound to another user."),
    FacebookAccountBoundToOther(2015, "The Facebook account is bound to another user."),
    VkAccountBoundToOther(2016, "The VK account is bound to another user."),
    GooglePlusAccountBoundToOther(2017, "The Google account is bound to another user."),
    WechatAccountBoundToOther(2018, "The WeChat account is bound to another user."),
    KGAccountOverflow(2019, "Too many accounts."),
    LorlaBexLoginFailed(2020, "LorlaBex login failed."),
    LorlaBexAuthFailed(2021, "LorlaBex authorization failed."),
    WechatGetUserDataFailed(2022, "Failed to get the WeChat user data."),

    FailedToConnectPaymentServer(3001, "Failed to connect to the payment server."),
    UnsuccessfulPaymentResponsedata(3002, "The payment server refused the purchase."),
    InitGoogleIabFailed(3003, "Google Play billing failed to start."),
    GoogleIabFailedToBuy(3004, "The purchase failed."),
    GoogleIabUserCanceled(3005, "The user canceled the purchase."),
    GoogleIabItemUnavailable(3006, "The item is unavailable."),
    GoogleIabFailedToConsume(3007, "Failed to consume the purchase."),
    GoogleIabAlreadyOwned(3008, "The item is already owned.");

    private final int intValue;
    private final String errorMsg;
    /**
     * An enum constant is one shared instance, so extra and data set on it stay there for every
     * later user until they are set again.
     */
    private String extra;
    private JSONObject data;

    ObterexError(int intValue, String errorMsg) {
        this.intValue = intValue;
        this.errorMsg = errorMsg;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns the same English text as getErrorMsg.
     */
    public String getLocalizedErrorMsg() {
        return errorMsg;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * The keys are error_code and error_message, plus extra and data only when they are set,
     * because putOpt skips nulls. For example, SdkNotInstall with nothing set gives
     * {"error_code":1001,"error_message":"Obterex SDK is not installed."}.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("error_code", intValue);
            json.put("error_message", errorMsg);
            json.putOpt("extra", extra);
            json.putOpt("data", data);
        } catch (JSONException e) {
            // keys and values are plain
        }
        return json.toString();
    }

    /** The error with this int value, ErrorUnspecific for an unknown one. */
    public static ObterexError fromCode(int code) {
        // A linear scan over all constants. The codes are unique, so the first match is the only
        // one; for example, 2011 gives SessionExpired and 9999 gives ErrorUnspecific.
        for (ObterexError error : values()) {
            if (error.intValue == code) {
                return error;
            }
        }
        return ErrorUnspecific;
    }
}
