/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.entity.FxSdkInfo: the device ids the
 * plug-in gathers (the IMEI) and the device's OAID, which the aggregator reads at init.
 */
package com.hzwx.fx.sdk.core.entity;

public class FxSdkInfo {
    private String imei = "";
    private static volatile String deviceOaid = "";

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    public String getOaid() {
        return deviceOaid;
    }
}
