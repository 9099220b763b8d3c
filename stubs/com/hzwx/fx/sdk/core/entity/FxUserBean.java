/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxUserBean: the aggregator's
 * record of whether the plug-in is initialised.
 */
package com.hzwx.fx.sdk.core.entity;

public final class FxUserBean {
    private static final FxUserBean INSTANCE = new FxUserBean();
    private volatile boolean init;

    public static FxUserBean getInstance() {
        return INSTANCE;
    }

    public void setIsInit(boolean init) {
        this.init = init;
    }
}
