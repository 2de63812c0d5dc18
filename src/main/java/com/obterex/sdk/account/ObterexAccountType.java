/*
 * Lists the login account kinds and parses loose names back into a kind. Each kind is tied to a
 * group that supplies the API path name, and to a platform code. The three non-social kinds share
 * the platform "fp". Each social kind carries its own short code, which fromString also accepts.
 */
package com.obterex.sdk.account;

import com.lorlabex.tools.KGLog;

/**
 * Obterex 当前支持的账号类型
 */
public enum ObterexAccountType {

    Express(Group.Express), Email(Group.Email), Mobile(Group.Mobile),
    Facebook(Group.Social, "fb"), VK(Group.Social, "vk"),
    WeChat(Group.Social, "wx"), GooglePlus(Group.Social, "gp"),
    LorlaBex(Group.Social, "kg"), Twitter(Group.Social, "twitter");

    public enum Group {
        Express("express_signin"), Email("signin"), Mobile("todo"), Social("login_with_sns");

        private final String api;

        Group(String api) {
            this.api = api;
        }

    }

    private final Group group;
    private final String platform;

    ObterexAccountType(Group group) {
        this.group = group;
        platform = "fp"; // 账号平台默认内部平台
    }

    ObterexAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return group;
    }

    public String getApi() {
        return group.api;
    }

    /**
     * For the Social group this returns the constant's name, such as "Facebook" or "GooglePlus".
     * Express, Email and Mobile give null.
     */
    public String getSocialType() {
        return group.equals(Group.Social) ? name() : null;
    }

    public String getSocialPlatform() {
        return platform;
    }

    public static ObterexAccountType fromString(String name) {
        if (name == null) {
            KGLog.w("ObterexAccountType", "DebugAccountType ObterexAccountType fromString name = null");
            return null;
        }

        // Matching is case-insensitive, so "FB", "fb" and "Facebook" all give Facebook. VK and
        // Twitter accept one spelling only. Any unlisted name, including the platform code "fp",
        // falls through to null.
        switch (name.toLowerCase()) {
            case "express":
                return Express;

            case "email":
                return Email;

            case "mobile":
                return Mobile;

            case "fb":
            case "facebook":
                return Facebook;

            case "vk":
                return VK;

            case "wx":
            case "wechat":
                return WeChat;

            case "gp":
            case "googleplus":
                return GooglePlus;

            case "kg":
            case "lorlabex":
                return LorlaBex;

            case "twitter":
                return Twitter;
        }

        return null;
    }
}
