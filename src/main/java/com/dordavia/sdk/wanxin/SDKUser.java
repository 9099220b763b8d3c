package com.dordavia.sdk.wanxin;

import android.app.Activity;

import com.dordavia.sdk.SDKUserAdapter;
import com.dordavia.sdk.UserParam;

/**
 * Maps each IUser action onto the matching SDKMain call, each queued through dispatch.
 * Construction queues initSDK for the activity first, so later actions follow it in the queue.
 * relogin becomes switchAccount, and role creation and updates pass the UserParam along unchanged.
 * getSDKInfo is the one call that is not queued: it reads SDKMain at once and returns the value to
 * the caller.
 */
public final class SDKUser extends SDKUserAdapter {

    public SDKUser(Activity activity) {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().initSDK(activity));
    }

    @Override
    public void login() {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().login());
    }

    @Override
    public void initSDKUserInfo(String userInfo) {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().initSDKUserInfo(userInfo));
    }

    @Override
    public void relogin() {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().switchAccount());
    }

    @Override
    public void logout() {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().logout());
    }

    @Override
    public void exit() {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().exit());
    }

    @Override
    public void create(UserParam user) {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().createRole(user));
    }

    @Override
    public void update(UserParam user) {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().updateRole(user));
    }

    @Override
    public String getSDKInfo() {
        // A return value is needed right away here, so this call skips dispatch.
        return SDKMain.getInstance().getSDKInfo();
    }
}
