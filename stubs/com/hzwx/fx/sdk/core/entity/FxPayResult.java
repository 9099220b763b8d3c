/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxPayResult: the outcome of a
 * payment; NONE while it is not settled.
 */
package com.hzwx.fx.sdk.core.entity;

public enum FxPayResult {
    SUCCESS, FAILURE, CANCEL, NONE
}
