/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.FxSplashListener: told when a
 * splash is done.
 */
package com.hzwx.fx.sdk.core.listener;

public interface FxSplashListener {
    void finish();
}
