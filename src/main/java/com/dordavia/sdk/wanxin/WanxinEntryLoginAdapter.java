/*
 * Lets the pre-login entry screen drive login for one activity. initialize records that activity
 * as the owner, builds its lifecycle listener, and starts PyzSDK with the caller's listener. login
 * and logout do nothing unless SDKMain still owns the recorded activity. dispose lets the listener
 * run its destroy path, then clears the PyzSDK listener only if PyzSDK is still bound to this
 * owner. Afterwards owner is null, so later calls do nothing.
 */
package com.dordavia.sdk.wanxin;

import android.app.Activity;

import com.mobile.game.prelogin.EntryLoginAdapter;
import com.dordavia.sdk.IActivityListener;
import com.dordavia.sdk.IPyzSDKListener;
import com.dordavia.sdk.PyzSDK;

public final class WanxinEntryLoginAdapter implements EntryLoginAdapter {

    private Activity owner;
    private SDKActivityListener activityListener;

    @Override
    public void initialize(Activity currentActivity, String initParams, IPyzSDKListener listener) {
        SDKMain.requireMainThread();
        owner = currentActivity;
        activityListener = new SDKActivityListener(currentActivity);
        // The listener is set before init so that callbacks raised during init can reach it.
        PyzSDK.getInstance().setSDKListener(listener);
        PyzSDK.getInstance().init(currentActivity, initParams);
    }

    @Override
    public void login() {
        SDKMain.requireMainThread();
        if (owner == null || !SDKMain.getInstance().owns(owner)) {
            return;
        }
        SDKMain.getInstance().login();
    }

    @Override
    public void logout() {
        SDKMain.requireMainThread();
        if (owner == null || !SDKMain.getInstance().owns(owner)) {
            return;
        }
        SDKMain.getInstance().logout();
    }

    @Override
    public IActivityListener lifecycle() {
        // Returns null before initialize runs; dispose does not clear this field.
        return activityListener;
    }

    @Override
    public void dispose() {
        SDKMain.requireMainThread();
        if (owner == null) {
            return;
        }
        try {
            if (SDKMain.getInstance().isAttached(owner)) {
                // Goes through the listener's onDestroy so WXinSDK and SDKMain are torn down in
                // the same order as a real activity destroy.
                activityListener.onDestroy();
            }
        } finally {
            // When PyzSDK is bound to a different context, such as a newer activity, that
            // activity's listener is left in place.
            if (PyzSDK.getInstance().getContext() == owner) {
                PyzSDK.getInstance().setSDKListener(null);
            }
            owner = null;
        }
    }
}
