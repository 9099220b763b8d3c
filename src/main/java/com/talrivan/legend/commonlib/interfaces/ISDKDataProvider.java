/*
 * The contract an SDK bridge implements to receive login and logout notices, role, login,
 * register, event and payment reports, and role-info and level/ip settings. Only reportEvent has a
 * default body, and it does nothing, so implementers may skip it.
 */
package com.talrivan.legend.commonlib.interfaces;

/**
 * SDK 数据提供者接口
 */
public interface ISDKDataProvider {

    // --- 生命周期通知 ---
    void login();
    void logout();

    // --- 核心数据上报 ---
    void createRole(String eventInfo);
    void reportCreateRole(String eventInfo);
    void reportLogin(String eventInfo);
    void reportRegister(String extra);

    // --- 身份与配置 ---
    void notifyAuxiliarySDKLogout();
    void setYidunRoleInfo(String roleId, String name, String server, String level, String serverId);

    // --- 高级功能接口 ---
    void reportPayStart(String uid, String orderId, String username, String amt);
    void reportServerPaySuccess(String uid, String orderId, String username, String amt, int status);
    void setHTPImpIoctl(int level, int ip);

    // 自定义事件上报
    default void reportEvent(String category, String json) {

    }
}
