package com.obterex.sdk.account.bean;

/**
 * A user signed in to the FP user center.
 */
public class FPUser {
    public long fpUid;
    public String displayName;
    public String sessionKey;
}
