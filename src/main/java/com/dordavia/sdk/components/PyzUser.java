/*
 * Gives the game one lazily created entry point for account actions and forwards each call to an
 * IUser component. init must run first: it fetches component kind 1 from ComponentFactory and
 * casts it to IUser. Until then, or if the factory returns null, every action does nothing. The
 * getters then fall back to an empty string and 0. exit is the exception: with no component it
 * still reports CODE_EXIT_SUCCESS to PyzSDK, so a game waiting for that result can still close.
 */
package com.dordavia.sdk.components;

import com.dordavia.sdk.ComponentFactory;
import com.dordavia.sdk.IUser;
import com.dordavia.sdk.PyzSDK;
import com.dordavia.sdk.SDKCode;
import com.dordavia.sdk.UserParam;

public class PyzUser {

    private static PyzUser instance;

    private PyzUser() {

    }

    private IUser component;

    /**
     * The instance is built on the first call and kept for the life of the process.
     */
    public static PyzUser getInstance() {
        if (instance == null) {
            instance = new PyzUser();
        }
        return instance;
    }

    public void init() {
        // Calling init again replaces the component with whatever the factory returns now.
        component = (IUser) ComponentFactory.getInstance().initComponent(PyzSDK.TYPE_USER);
    }
    public void login() {
        if (component == null) {
            return;
        }
        component.login();
    }

    public void initSDKUserInfo(String userInfo) {
        if (component != null) {
            component.initSDKUserInfo(userInfo);
        }
    }

    public void relogin() {
        if (component == null) {
            return;
        }
        component.relogin();
    }
    public void logout() {
        if (component == null) {
            return;
        }
        component.logout();
    }
    public void exit() {
        if (component == null) {
            // Without a component there is nothing to tear down, so success is reported at once
            // with an empty message.
            PyzSDK.getInstance().onResult(SDKCode.CODE_EXIT_SUCCESS, "");
            return;
        }
        component.exit();
    }

    public void create(UserParam user) {
        if (component == null) {
            return;
        }
        component.create(user);
    }

    public void update(UserParam user) {
        if (component == null) {
            return;
        }
        component.update(user);
    }

    public String getSDKInfo() {
        if (component == null) {
            return "";
        }
        return component.getSDKInfo();
    }

    public int getChannelType() {
        if (component == null) {
            return 0;
        }
        return component.getChannelType();
    }
}
