/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxResult: the outcome of a
 * login.
 */
package com.hzwx.fx.sdk.core.entity;

public enum FxResult {
    SUCCESS, FAILURE, CANCEL
}
