// Stand-in for the QuickSDK channel SDK (not available here): role info; keeps what is set for logging.
package com.quicksdk.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setters store their values under fixed keys in the order first set, a repeated setter overwrites
 * its value, and only toString reads them.
 */
public class GameRoleInfo {
    private final Map<String, String> f = new LinkedHashMap<>();

    public void setServerID(String v) { f.put("serverID", v); }

    public void setServerName(String v) { f.put("serverName", v); }

    public void setGameRoleName(String v) { f.put("gameRoleName", v); }

    public void setGameRoleID(String v) { f.put("gameRoleID", v); }

    public void setGameBalance(String v) { f.put("gameBalance", v); }

    public void setVipLevel(String v) { f.put("vipLevel", v); }

    public void setGameUserLevel(String v) { f.put("gameUserLevel", v); }

    public void setPartyName(String v) { f.put("partyName", v); }

    public void setRoleCreateTime(String v) { f.put("roleCreateTime", v); }

    public void setPartyId(String v) { f.put("partyId", v); }

    public void setGameRoleGender(String v) { f.put("gameRoleGender", v); }

    public void setGameRolePower(String v) { f.put("gameRolePower", v); }

    @Override
    public String toString() {
        return "GameRoleInfo" + f;
    }
}
