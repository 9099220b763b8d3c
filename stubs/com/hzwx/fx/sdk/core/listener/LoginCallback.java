/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.LoginCallback: the plug-in's
 * login outcome, with the account on success.
 */
package com.hzwx.fx.sdk.core.listener;

import com.hzwx.fx.sdk.core.entity.FxAuthInfo;
import com.hzwx.fx.sdk.core.entity.FxResult;

public interface LoginCallback {
    void loginResult(FxResult result, FxAuthInfo authInfo, String message, boolean unused);
}
