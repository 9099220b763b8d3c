/*
 * Results of WeChat auth, payment and sharing.
 */
package com.dordavia.sdk;

public interface IWechatListener {
    void onWechatAuthResult(int code, String message);
    void onWechatPayResponse(int code, String message, boolean success);
    void onWeChatShare();
}
