package com.lorlabex.ui.account.user;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What the account panel shows: the bind state of each social platform, the LorlaBex accounts of
 * this device, the selected account's roles and the SDK's status.
 */
public class KGUIAccountUserData {
    private final Map<SocialType, SocialUserData> socialList = new EnumMap<>(SocialType.class);
    private final KGUIStatus kgUIStatus = new KGUIStatus();
    private final CurrentRoleListData currentRoleListData = new CurrentRoleListData();
    private List<LorlaBexUserData> kingsGroupsList = new ArrayList<>();
    private final String baseUrl;
    private Runnable onUpdateListener;

    public KGUIAccountUserData(String baseUrl) {
        this.baseUrl = baseUrl;
        for (SocialType type : SocialType.values()) {
            socialList.put(type, new SocialUserData(type));
        }
    }

    public void resetSocialList() {
        for (SocialUserData data : socialList.values()) {
            data.reset();
        }
    }

    public SocialUserData getSocialUserDataByType(SocialType type) {
        return socialList.get(type);
    }

    /** Tells the panel, when one is shown, to draw the data again. */
    public void notifyUpdate() {
        if (onUpdateListener != null) {
            onUpdateListener.run();
        }
    }

    public void setOnUpdateListener(Runnable onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    public KGUIStatus getKGUIStatus() {
        return kgUIStatus;
    }

    public CurrentRoleListData getCurrentRoleListData() {
        return currentRoleListData;
    }

    public List<LorlaBexUserData> getKingsGroupsList() {
        return kingsGroupsList;
    }

    public void setKingsGroupsList(List<LorlaBexUserData> kingsGroupsList) {
        this.kingsGroupsList = kingsGroupsList;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
