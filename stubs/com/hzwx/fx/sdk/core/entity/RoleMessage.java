/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.RoleMessage: the role that a
 * role report is about.
 */
package com.hzwx.fx.sdk.core.entity;

public class RoleMessage {
    private final String roleId, roleName, serverId, serverName;
    private final Integer level;

    public RoleMessage(String roleId, String roleName, String serverId, String serverName, Integer level) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverId = serverId;
        this.serverName = serverName;
        this.level = level;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public Integer getLevel() {
        return level;
    }
}
