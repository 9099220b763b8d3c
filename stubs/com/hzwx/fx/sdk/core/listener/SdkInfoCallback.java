/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.SdkInfoCallback: receives the
 * device info the plug-in gathers.
 */
package com.hzwx.fx.sdk.core.listener;

import com.hzwx.fx.sdk.core.entity.FxSdkInfo;

public interface SdkInfoCallback {
    void loadMsg(boolean success, FxSdkInfo info, String message);
}
