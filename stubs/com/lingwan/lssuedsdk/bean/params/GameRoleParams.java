/*
 * Stand-in for the vendor aggregator's com.lingwan.lssuedsdk.bean.params.GameRoleParams: one role
 * report as the channel layer hands it to WXinSDK; times are in milliseconds.
 */
package com.lingwan.lssuedsdk.bean.params;

public class GameRoleParams {
    private int reportType;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String roleVipLevel;
    private String roleUnionName;
    private float roleBalance;
    private int total_recharge;
    private String serverId;
    private String serverName;
    private String serverCreatedTime;
    private long roleCreateTime;
    private long roleUpLevelTime;

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public int getReportType() {
        return reportType;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleVipLevel(String roleVipLevel) {
        this.roleVipLevel = roleVipLevel;
    }

    public void setRoleUnionName(String roleUnionName) {
        this.roleUnionName = roleUnionName;
    }

    public void setRoleBalance(float roleBalance) {
        this.roleBalance = roleBalance;
    }

    public float getRoleBalance() {
        return roleBalance;
    }

    public void setTotal_recharge(int total_recharge) {
        this.total_recharge = total_recharge;
    }

    public int getTotal_recharge() {
        return total_recharge;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerCreatedTime(String serverCreatedTime) {
        this.serverCreatedTime = serverCreatedTime;
    }

    public String getServerCreatedTime() {
        return serverCreatedTime;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleUpLevelTime(long roleUpLevelTime) {
        this.roleUpLevelTime = roleUpLevelTime;
    }

    public long getRoleUpLevelTime() {
        return roleUpLevelTime;
    }
}
