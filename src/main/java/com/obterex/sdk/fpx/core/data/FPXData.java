/*
 * Holds one shared, mutable set of the current user's and game's identifiers. Any code can read or
 * overwrite them through the singleton.
 */
package com.obterex.sdk.fpx.core.data;

/**
 * The user and game data that the platform's log agent reports.
 */
public final class FPXData {
    private static final FPXData sInstance = new FPXData();
    private final UserData mUserData = new UserData();
    private final GameData mGameData = new GameData();

    private FPXData() {}

    public static FPXData getInstance() {
        return sInstance;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public GameData getGameData() {
        return mGameData;
    }

    public static final class UserData {
        /**
         * Fields start as empty strings rather than null, so they can be read before they are
         * filled in.
         */
        public String userId = "";
        public String userIdCreateTs = "";
        public boolean isNew;
    }

    public static final class GameData {
        public String sessionId = "";
        public String roleId = "";
        public String serverId = "";
        public String createTimeTs = "";
        public String fpId = "";
    }
}
