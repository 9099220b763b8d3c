/*
 * Base class for user components that implements IUser with empty bodies, so a subclass overrides
 * only the calls its channel supports.
 */
package com.dordavia.sdk;

/**
 * 账号组件设配器用来隔离新增函数的兼容性。
 */
public abstract class SDKUserAdapter implements IUser {
    @Override
    public int getChannelType() {
        // Channel type 0 is returned unless a subclass overrides this.
        return 0;
    }

    @Override
    public void initSDKUserInfo(String userInfo) {
    }

    @Override
    public void login() {
    }

    @Override
    public void update(UserParam userParam) {
    }

    @Override
    public void create(UserParam userParam) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void relogin() {
    }

    @Override
    public void exit() {
    }

    @Override
    public String getSDKInfo() {
        // Returns an empty string, never null, when not overridden.
        return "";
    }
}
