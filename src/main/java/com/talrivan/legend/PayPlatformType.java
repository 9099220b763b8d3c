/*
 * Maps each payment platform to the integer code passed to PlatformSDK.pay and hasPayPlatform.
 */
package com.talrivan.legend;

public enum PayPlatformType {
    WECHAT(1),          // 微信
    ALIPAY(2),          // 支付宝
    WECHAT_MINI_WFT(3), // 微信小程序 威富通,利用威富通sdk，微信小程序内支付道具
    WECHAT_NOW_PAY_WAP(4),         // 微信小程序 微信WAP,利用微信H5前置收银台，微信小程序内支付道具H
    WECHAT_MINI_PROGRAM(5),         // 微信小程序 微信官方支付
    ALIPAY_NOW_PAY(6),
    WECHAT_TENGTREN_PAY(7),
    ALIPAY_TENGTREN_PAY(8);

    private int value;

    PayPlatformType(int value){
        this.value = value;
    }

    public int value(){
        return this.value;
    }

    /**
     * This is an int overload, not an override of Object.equals, so WECHAT.equals(1) is true.
     */
    public boolean equals(int other) {
        return this.value == other;
    }

    /**
     * Scans values() in declaration order; an unknown code such as 9 returns null, so callers must
     * check.
     */
    public static PayPlatformType find(int value) {
        for (PayPlatformType platformType : PayPlatformType.values()) {
            if (value == platformType.value()) {
                return platformType;
            }
        }
        return null;
    }
}
