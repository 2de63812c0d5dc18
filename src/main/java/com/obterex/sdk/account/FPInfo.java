/*
 * Holds the settings the account code reads: app keys, IV, language, server, device data,
 * real-name settings and the game area, plus a privacy-consent flag whose default depends on that
 * area. Fields are public and are set directly by callers such as ObterexFpHelper before
 * FPAccountSDK.init.
 */
package com.obterex.sdk.account;

public final class FPInfo {
    public String AppId;
    /**
     * API 版本
     */
    public String ApiVersion = "v1";
    /**
     * API 密钥
     */
    public String ApiKey;
    /**
     * APP授权密钥
     */
    public String AppSecret;
    /**
     * AES加密 I.V
     */
    public byte[] ApiIV;
    /**
     * 应用上下文语言代码
     */
    public String lang;
    /**
     * 后端地址
     */
    public String ServerUrl;
    /**
     * 设备ID
     */
    public String fpDeviceId;
    /**
     * 设备token
     */
    public String fpDeviceToken;

    // ========= 国内实名认证 ===========

    /**
     * 实名验证 AppId
     */
    public String SmVAppid;
    /**
     * 实名验证组织代码
     */
    public String SmVOrganization;

    /**
     * 隐私协议默认同意
     */
    public boolean isDefaultPrivacyAgree = false;
    /**
     * 默认站区：海外
     */
    public FPAccountAreaEnum gameArea = FPAccountAreaEnum.GLOBAL;

    /**
     * 同意隐私协议
     */
    public void agreePrivacy() {
        isDefaultPrivacyAgree = true;
    }

    /**
     * 恢复同意隐私协议
     */
    public void restoreAgreePrivacy() {
        // Resets consent to the area default, undoing an earlier agreePrivacy: true for GLOBAL,
        // false for any other area.
        isDefaultPrivacyAgree = gameArea == FPAccountAreaEnum.GLOBAL;
    }
}
