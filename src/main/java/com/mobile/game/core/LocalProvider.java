/*
 * Forwards the ISDKDataProvider callbacks to SDKManager. Each method picks an SDKEvent and passes
 * the stored context and its strings to SDKManager.getInstance().onEvent. reportEvent is the only
 * method that checks its input first. The plain lifecycle calls log through LogUtil before they
 * forward. logout and notifyAuxiliarySDKLogout both send LOGOUT. createRole sends CREATE_ROLE with
 * no payload, while reportCreateRole sends the same event with its string.
 */
package com.mobile.game.core;

import android.content.Context;

import com.talrivan.legend.commonlib.interfaces.ISDKDataProvider;
import com.talrivan.legend.commonlib.utils.LogUtil;
import com.mobile.game.sdklib.third.SDKEvent;
import com.mobile.game.sdklib.third.SDKManager;

import org.json.JSONObject;

public class LocalProvider implements ISDKDataProvider {

    /**
     * Set once by the constructor and passed to every onEvent call, so it must stay valid for as
     * long as this provider is in use.
     */
    Context context;

    public LocalProvider(Context context) {
        this.context = context;
    }

    @Override
    public void reportRegister(String extra) {
        SDKManager.getInstance().onEvent(context, SDKEvent.REGISTER, extra);
    }

    @Override
    public void reportLogin(String eventInfo) {
        SDKManager.getInstance().onEvent(context, SDKEvent.LOGIN, eventInfo);
    }

    @Override
    public void reportCreateRole(String eventInfo) {
        SDKManager.getInstance().onEvent(context, SDKEvent.CREATE_ROLE, eventInfo);
    }

    @Override
    public void reportPayStart(String goodsID, String goodsName, String price, String extraData) {
        // The order differs from the parameters: extraData comes first, then goodsName, goodsID,
        // price.
        SDKManager.getInstance().onEvent(context, SDKEvent.PAY, extraData, goodsName, goodsID, price);
    }

    @Override
    public void reportServerPaySuccess(String goodsID, String goodsName, String price, String extraData, int code) {
        // The result code goes first as decimal text, then extraData. goodsID comes before
        // goodsName here, the reverse of the PAY event.
        SDKManager.getInstance().onEvent(context, SDKEvent.PAY_FINISH_BY_SERVER, String.valueOf(code), extraData, goodsID, goodsName, price);
    }

    @Override
    public void reportEvent(String eventName, String extraData) {
        // reportEvent 入参需要校验：
        //  - eventName 必须是非空字符串；
        //  - extraData 必须是 JSON 对象格式的字符串（即可被解析为 JSONObject）。
        //  若不满足条件，忽略此次调用。
        if (eventName == null || eventName.isEmpty()) {
            return;
        }
        try {
            // The parsed object is thrown away; building it only tests the format. Text such as
            // "[1]" or "abc" fails, and the event is dropped.
            new JSONObject(extraData);
        } catch (Exception e) {
            LogUtil.print("reportEvent skipped: parameters must be a JSON object");
            return;
        }
        // Sent only after both checks pass, with eventName first and the unchanged JSON text
        // second.
        SDKManager.getInstance().onEvent(context, SDKEvent.CUSTOM_EVENT, eventName, extraData);
    }

    @Override
    public void setYidunRoleInfo(String userId, String userName, String level, String role, String serverName) {
        LogUtil.print("setYidunRoleInfo : " + userId);
        SDKManager.getInstance().onEvent(context, SDKEvent.SET_ROLE_INFO, userId, userName, level, role, serverName);
    }

    @Override
    public void setHTPImpIoctl(int type, int sensitivity) {
        LogUtil.print("setHTPImpIoctl : " + type);
        // Both ints go as decimal strings; type 3 with sensitivity 50 becomes "3" and "50".
        SDKManager.getInstance().onEvent(context, SDKEvent.TOUCH_EVENT, type + "", sensitivity + "");
    }

    @Override
    public void logout() {
        LogUtil.print("logout : ");
        SDKManager.getInstance().onEvent(context, SDKEvent.LOGOUT);
    }

    @Override
    public void notifyAuxiliarySDKLogout() {
        LogUtil.print("notifyAuxiliarySDKLogout : ");
        // Sends the same LOGOUT event as logout, so SDKManager can't tell the two calls apart.
        SDKManager.getInstance().onEvent(context, SDKEvent.LOGOUT);
    }

    @Override
    public void createRole(String data) {
        LogUtil.print("createRole : ");
        SDKManager.getInstance().onEvent(context, SDKEvent.CREATE_ROLE);
    }

    @Override
    public void login() {
        LogUtil.print("login : ");
        SDKManager.getInstance().onEvent(context, SDKEvent.LOGIN);
    }
}
