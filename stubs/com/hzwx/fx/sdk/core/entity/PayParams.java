/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.PayParams: an order as the
 * aggregator builds it on its server side; only its product name is read.
 */
package com.hzwx.fx.sdk.core.entity;

public class PayParams {
    private String productName;

    public String getProductName() {
        return productName;
    }
}
