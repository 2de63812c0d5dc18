package com.obterex.sdk.account;

/**
 * The game role bound to an FP user center account.
 */
public class FPRole {
    public String nickName;
    public String avatar;
}
