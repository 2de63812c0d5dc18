/*
 * One row of the role list: kingdom, city level, fpid, player name and icon, and two int flags,
 * isNow and isSelect. Each value is set one at a time through a setter.
 */
package com.lorlabex.ui.account.user;

/**
 * One game role of a LorlaBex account, as the role list shows it.
 */
public class RoleData {
    private String kingdom;
    private String cityLevel;
    private String fpid;
    private String playerName;
    private String playerIcon;
    /**
     * Kept as an int flag, not a boolean; getIsNow returns it as stored, which is 0 when it was
     * never set.
     */
    private int isNow;
    /**
     * Stays 0 until setIsSelect is called.
     */
    private int isSelect;

    public String getKingdom() {
        return kingdom;
    }

    public String getCityLevel() {
        return cityLevel;
    }

    public String getFpid() {
        return fpid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getIsNow() {
        return isNow;
    }

    public void setKingdom(String kingdom) {
        this.kingdom = kingdom;
    }

    public void setCityLevel(String cityLevel) {
        this.cityLevel = cityLevel;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerIcon(String playerIcon) {
        this.playerIcon = playerIcon;
    }

    public void setIsNow(int isNow) {
        this.isNow = isNow;
    }

    public void setIsSelect(int isSelect) {
        this.isSelect = isSelect;
    }
}
