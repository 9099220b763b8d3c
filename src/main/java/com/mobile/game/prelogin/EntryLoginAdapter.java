/*
 * Declares what the coordinator calls on a channel SDK adapter: initialize with a result listener,
 * login, logout, dispose, and an optional lifecycle listener.
 */
package com.mobile.game.prelogin;

import android.app.Activity;

import com.dordavia.sdk.IActivityListener;
import com.dordavia.sdk.IPyzSDKListener;

/** Small contract implemented by concrete PYZ SDK adapters. */
public interface EntryLoginAdapter {
    void initialize(Activity activity, String initParams, IPyzSDKListener listener);

    void login();

    void logout();

    void dispose();

    /** Returns this adapter's activity lifecycle listener, or null. */
    IActivityListener lifecycle();
}
