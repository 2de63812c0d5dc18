/*
 * Keys, defaults and link labels shared by the privacy module. The SharedPreferences keys hold the
 * agreement state and the cached server config. The default versions are recorded when the user
 * agrees, and the three labels mark the links in the first-time CN dialog.
 */
package com.lorlabex.privacy;

public class Constant {
    public static final String SPECIFIED_COMMERCIAL_TRANSACTION_LAW = "SPECIFIED_COMMERCIAL_TRANSACTION_LAW";
    public static final String PRIVACY_POLICY_KEY = "PRIVACY_POLICY";

    /**
     * KGCNPrivacyInternal reads and writes the first two keys: the agreed version and the
     * agreement time in seconds. The global flow keeps its own agreed version under the third.
     */
    public static final String LAST_AGREE_TIMESTAMP_SP       = "last_agree_timestamp";
    public static final String LAST_PRIVACY_VERSION_SP       = "last_privacy_version";
    public static final String GLOBAL_PRIVACY_VERSION_SP     = "last_global_privacy_version";

    public static final String PRIVACY_CONFIG_SP             = "privacy_config";

    /**
     * The first value is recorded when the user accepts the first-time CN dialog. The global flow
     * starts from 0, so any server version of 1 or more counts as newer.
     */
    public static final int DEFAULT_PRIVACY_VERSION          = 1;
    public static final int GLOBAL_DEFAULT_PRIVACY_VERSION   = 0;
    /**
     * Each label is passed to SpanUtil.appendSpan to mark a link in the first-time dialog text,
     * and is paired with the page its click opens.
     */
    public static final String USER_AGREEMENT             = "《用户协议》";
    public static final String USER_AGREEMENT_URL         = "http://compliance.example/compliance/userAgreement.html";

    public static final String PRIVACY_POLICY             = "《隐私条款》";
    public static final String PRIVACY_POLICY_URL         = "http://compliance.example/compliance/privacyAgreement.html";

    public static final String CHILD_PROTECTION           = "《儿童隐私保护指引》";
    public static final String CHILD_PROTECTION_URL       = "http://compliance.example/compliance/children.html";



    public static final String FUND_SETTLEMENT_METHOD = "FUND_SETTLEMENT_METHOD";
    public static final String TERMS_OF_USE = "TERMS_OF_USE";
    public static final String SP_CN_PRIVACY_STATES = "SP_CN_PRIVACY_STATES";

    public static final String CN_PRIVACY = "http://privacy-cdn.example/regist-rules_files/regist-rule.html";




}
