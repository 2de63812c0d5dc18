/*
 * Holds one account's uid, session key, display name, avatar and the id of the role that is logged
 * in now, as plain settable fields.
 */
package com.obterex.sdk.role_management.bean;

/**
 * The account whose roles the role manager lists.
 */
public class FPUser {
    private long fpUid;
    private String sessionKey;
    private String accountName;
    private String accountAvatar;
    /**
     * RoleListView compares this value with each listed role's fpid to mark the current role. It
     * is 0 until set.
     */
    private long loggedRoleId;

    public long getFpUid() {
        return fpUid;
    }

    public void setFpUid(long fpUid) {
        this.fpUid = fpUid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountAvatar(String accountAvatar) {
        this.accountAvatar = accountAvatar;
    }

    /** The role (fpid) that is logged in now, -1 for none. */
    public void setLoggedRoleId(long loggedRoleId) {
        this.loggedRoleId = loggedRoleId;
    }

    public long getLoggedRoleId() {
        return loggedRoleId;
    }
}
