/*
 * Carries one payment request as public fields with matching setters: game-side product and role
 * data first, then SDK-side order and channel data. The constructor hands the game's JSON to
 * BaseParam, which fills the fields from its keys. toString gives a readable dump for logging.
 */
package com.dordavia.sdk;

/**
 * 支付参数
 */
public class PayParam extends BaseParam {
    // 游戏相关字段
    public int money;
    public int count;
    public String productId;
    public String productName;
    public String productDesc;
    public String roleId;
    public String roleName;
    public int roleLevel;
    /**
     * roleGender, roleJob and roleVip are plain ints with no meaning defined in this class.
     */
    public int roleGender;
    public int roleJob;
    public int roleVip;
    public String serverId;
    public String serverName;
    // SDK相关字段
    public String orderNo;
    public String username;
    public String agentId;
    public String customParam;
    public String payNotifyUrl;
    public String orderInfo;
    public int payPlatform;

    public PayParam(String json) {
        // BaseParam fills the fields from the game's pay JSON.
        super(json);
    }

    @Override
    public String toString() {
        // Covers every field except orderInfo and payPlatform; string values are single-quoted,
        // and an unset one prints as 'null'.
        return "PayParam{" +
                "money=" + money +
                ", count=" + count +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                ", roleGender=" + roleGender +
                ", roleJob=" + roleJob +
                ", roleVip=" + roleVip +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", username='" + username + '\'' +
                ", agentId='" + agentId + '\'' +
                ", customParam='" + customParam + '\'' +
                ", payNotifyUrl='" + payNotifyUrl + '\'' +
                '}';
    }

    /**
     * 充值金额
     * @param money 设置充值金额
     */
    public void setMoney(int money) {
        // The fields are public, so writing them directly has the same effect as these setters; no
        // setter validates its input.
        this.money = money;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 商品ID
     * @param productId 商品唯一标识，字符串格式
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    /**
     * 设置当前用户的游戏角色id
     * @param roleId 用户游戏角色id
     */
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 设置当前用户的游戏角色名字
     * @param roleName 用户游戏角色名字
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * 设置当前用户的游戏角色等级
     * @param roleLevel 用户游戏角色等级
     */
    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleGender(int roleGender) {
        this.roleGender = roleGender;
    }

    public void setRoleJob(int roleJob) {
        this.roleJob = roleJob;
    }

    public void setRoleVip(int roleVip) {
        this.roleVip = roleVip;
    }

    /**
     * 设置当前用户所在区服的id（有多个服的情况下），后台用来区分不同的服。
     * @param serverId 用户游戏区服id
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * 设置当前用户所在区服名称
     * @param serverName 用户游戏区服名称
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * The SDK-side setters fill in order and channel details that the payment components read
     * later.
     */
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setPayPlatform(int payPlatform) {
        this.payPlatform = payPlatform;
    }
}
