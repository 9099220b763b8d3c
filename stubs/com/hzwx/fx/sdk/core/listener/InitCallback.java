/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.InitCallback: told when the
 * plug-in has finished its init.
 */
package com.hzwx.fx.sdk.core.listener;

public interface InitCallback {
    void initFinish();
}
