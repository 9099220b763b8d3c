/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.LogoutCallback: told when the
 * plug-in's account has logged out.
 */
package com.hzwx.fx.sdk.core.listener;

public interface LogoutCallback {
    void logout();
}
