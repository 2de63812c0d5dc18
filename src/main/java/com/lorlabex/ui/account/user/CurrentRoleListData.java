/*
 * Holds the selected account's uid, role count text and role list; setters fill it and clear
 * empties it.
 */
package com.lorlabex.ui.account.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The role list of the LorlaBex account the panel has selected.
 */
public class CurrentRoleListData {
    private String uid;
    private String roleNum;
    private List<RoleData> roleList = new ArrayList<>();

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    public List<RoleData> getRoleList() {
        return roleList;
    }

    public void setRoleList(List<RoleData> roleList) {
        this.roleList = roleList;
    }

    /**
     * Nulls both strings and empties the current list in place, so a list passed to setRoleList,
     * or one a caller got from getRoleList, is itself emptied.
     */
    public void clear() {
        uid = null;
        roleNum = null;
        roleList.clear();
    }
}
