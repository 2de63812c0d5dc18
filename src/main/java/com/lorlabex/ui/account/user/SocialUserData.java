package com.lorlabex.ui.account.user;

/**
 * The bind state of one social platform for the current account.
 */
public class SocialUserData {
    private final SocialType type;
    private String socialId;
    private String name;

    public SocialUserData(SocialType type) {
        this.type = type;
    }

    public void update(String socialId, String name) {
        this.socialId = socialId;
        this.name = name;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialId() {
        return socialId;
    }

    /** Bound when the platform holds a social id. */
    public boolean isBinding() {
        return socialId != null && !socialId.isEmpty();
    }

    public void reset() {
        update(null, null);
    }

    public SocialType getType() {
        return type;
    }
}
