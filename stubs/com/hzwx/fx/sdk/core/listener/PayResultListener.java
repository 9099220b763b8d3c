/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.listener.PayResultListener: the outcome
 * of one payment.
 */
package com.hzwx.fx.sdk.core.listener;

import com.hzwx.fx.sdk.core.entity.FxPayResult;

public interface PayResultListener {
    void finish(FxPayResult result, String message);
}
