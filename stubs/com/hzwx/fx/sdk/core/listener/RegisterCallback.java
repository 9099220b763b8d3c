/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.RegisterCallback: a type the
 * plug-in accepts and never calls.
 */
package com.hzwx.fx.sdk.core.listener;

public interface RegisterCallback {
}
