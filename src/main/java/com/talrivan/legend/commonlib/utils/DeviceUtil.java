/*
 * Device values shared across the app. The OAID is pushed in by whoever learns it (the channel
 * SDK's device info) and kept for the process.
 */
package com.talrivan.legend.commonlib.utils;

public final class DeviceUtil {
    private static volatile String oaid = "";

    private DeviceUtil() {
    }

    public static void setOaid(String value) {
        oaid = value;
    }

    public static String getOaid() {
        return oaid;
    }
}
