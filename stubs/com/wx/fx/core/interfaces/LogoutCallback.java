/*
 * Stand-in for the vendor aggregator's com.wx.fx.core.interfaces.LogoutCallback: told when the
 * signed-in account has logged out.
 */
package com.wx.fx.core.interfaces;

public interface LogoutCallback {
    void logout();
}
