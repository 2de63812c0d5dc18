package com.lorlabex.ui.account.user;

/**
 * The social platforms the account panel shows a bind state for.
 */
public enum SocialType {
    Facebook, Google, VK, Wechat, LorlaBex
}
