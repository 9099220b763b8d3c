/*
 * Stand-in for the ByteDance conversion SDK's event calls (an ad service that can't be had here):
 * each event is logged under the tag BDConvert and acknowledged through the init callback.
 */
package com.bytedance.ads.convert.event;

import com.bytedance.ads.convert.BDConvert;

public final class ConvertReportHelper {
    private ConvertReportHelper() {
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        BDConvert.send("register", method + " " + isSuccess);
    }

    public static void onLoginEvent(String method, boolean isSuccess) {
        BDConvert.send("login", method + " " + isSuccess);
    }

    public static void onCreateGameRoleEvent(String roleId) {
        BDConvert.send("create_gamerole", roleId);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNum,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        BDConvert.send("purchase", contentType + " " + contentName + " " + contentId + " " + contentNum + " "
                + paymentChannel + " " + currency + " " + isSuccess + " " + currencyAmount);
    }
}
