/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.CallbackStatusListener: a type
 * the plug-in accepts and never calls.
 */
package com.hzwx.fx.sdk.core.listener;

public interface CallbackStatusListener<T> {
}
