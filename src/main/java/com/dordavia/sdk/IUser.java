/*
 * Account operations that each channel's user component provides; SDKUserAdapter supplies empty
 * defaults.
 */
package com.dordavia.sdk;

public interface IUser {
    /**
     * SDKUserAdapter returns 0 here.
     */
    int getChannelType();

    /**
     * 初始化用户SDK
     * @param userInfo 验证后的用户信息(JSON格式)
     */
    void initSDKUserInfo(String userInfo);

    /** 登录用户，新用户自动注册 */
    void login();

    /** 更新角色数据（登录/退出游戏时调用） */
    void update(UserParam userParam);

    /** 创建角色（角色首次进入游戏时调用） */
    void create(UserParam userParam);

    /** 用户注销登录 */
    void logout();

    /** 用户重新登录 */
    void relogin();

    /** 用户退出登录 */
    void exit();

    /**
     * 传递SDK相关信息给游戏
     * @return 需要传递给游戏的数据(JSON格式)
     */
    String getSDKInfo();
}
