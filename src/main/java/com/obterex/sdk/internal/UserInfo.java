/*
 * Holds one session user's profile. The uid is fixed by the constructor. update(Map) replaces the
 * game-side fields key by key as the game reports them, and the four-argument update sets the
 * account fields together. Getters read the current values, and toString shows only the uid and
 * four game fields.
 */
package com.obterex.sdk.internal;

import java.util.Map;

/** The user of the current session, as the game and the account module report it. */
public class UserInfo {

    private final String uid;
    private String gameServerId;
    private String level;
    private String vipLevel;
    private String gameUserId;
    private String gameUserName;
    private String gameUserAvatar;
    private String gameUserIdCreatedTs;
    private String uidCreateTs;
    private String email;
    private String accountType;
    private String socialId;

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /** Takes the keys that the map holds (gameserver_id, level, vip_level, game_user_id, game_user_name, game_user_avatar, game_user_id_created_ts); keeps the rest. */
    public void update(Map<String, String> info) {
        // A key mapped to null still passes containsKey and clears its field, so {"level": null}
        // sets level to null, while a map without "level" keeps the old value.
        if (info.containsKey("gameserver_id")) gameServerId = info.get("gameserver_id");
        if (info.containsKey("level")) level = info.get("level");
        if (info.containsKey("vip_level")) vipLevel = info.get("vip_level");
        if (info.containsKey("game_user_id")) gameUserId = info.get("game_user_id");
        if (info.containsKey("game_user_name")) gameUserName = info.get("game_user_name");
        if (info.containsKey("game_user_avatar")) gameUserAvatar = info.get("game_user_avatar");
        if (info.containsKey("game_user_id_created_ts")) gameUserIdCreatedTs = info.get("game_user_id_created_ts");
    }

    /**
     * Replaces all four account fields at once, null arguments included; unlike update(Map), it
     * keeps none of the old values.
     */
    public void update(String socialType, String socialId, String email, String uidCreateTs) {
        this.accountType = socialType;
        this.socialId = socialId;
        this.email = email;
        this.uidCreateTs = uidCreateTs;
    }

    public String getUid() { return uid; }
    public String getGameServerId() { return gameServerId; }
    public String getLevel() { return level; }
    public String getVipLevel() { return vipLevel; }
    public String getGameUserId() { return gameUserId; }
    public String getGameUserName() { return gameUserName; }
    public String getGameUserAvatar() { return gameUserAvatar; }
    public String getGameUserIdCreatedTs() { return gameUserIdCreatedTs; }
    public String getUidCreateTs() { return uidCreateTs; }
    public String getEmail() { return email; }
    public String getAccountType() { return accountType; }
    public String getSocialId() { return socialId; }

    @Override
    public String toString() {
        // Leaves out the name, avatar, timestamps, email, account type and social id.
        return "UserInfo{uid=" + uid + ", gameserver_id=" + gameServerId + ", level=" + level + ", vip_level=" + vipLevel + ", game_user_id=" + gameUserId + "}";
    }
}
