/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxSdkInfo: the device ids the
 * plug-in gathers (the OAID stays empty here).
 */
package com.hzwx.fx.sdk.core.entity;

public class FxSdkInfo {
    private String imei = "";
    private String oaid = "";

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public String getOaid() {
        return oaid;
    }
}
