/*
 * Stand-in for the vendor aggregator's com.wx.fx.core.WXinSDK, the facade the channel layer
 * (SDKMain) calls. It forwards each call to the plug-in that WXFXSDKApplication loaded and maps
 * the plug-in's answers back into the aggregator's form:
 * - a login gives {authorize_code, user_id, user_name, xx_game_id} (the plug-in's token, user id
 *   and account, and the manifest's XX_GAME_ID; there is no aggregator server to trade them for a
 *   code); a cancelled login (the panel closed) gives code 107, which ends the login, and a failed
 *   attempt (a wrong password, an unknown account) code 104, which the channel layer only logs,
 *   since the panel stays open for another try;
 * - a logout that ends an account switch is not passed on: the plug-in logs in again instead;
 * - a payment goes to the plug-in with the order in {"ext_info":{...}}; a cancel gives code 114,
 *   a failure or an unsettled payment code 113;
 * - role reports of type 3, 4 and 5 become CREATE_ROLE, ENTER_GAME and UPGRADE_LEVEL, and the
 *   server-page types 1 and 2 are not reported;
 * - at init the aggregator reads the device's OAID through the MSA OAID SDK that it bundles, for
 *   the SDK info (FxSdkInfo); it stays blank when the device gives none.
 */
package com.wx.fx.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.hzwx.fx.sdk.core.entity.FxInitConfig;
import com.hzwx.fx.sdk.core.entity.FxPayResult;
import com.hzwx.fx.sdk.core.entity.FxResult;
import com.hzwx.fx.sdk.core.entity.FxSdkInfo;
import com.hzwx.fx.sdk.core.entity.PlatformPayParams;
import com.hzwx.fx.sdk.core.entity.Report;
import com.hzwx.fx.sdk.core.entity.RoleMessage;
import com.hzwx.fx.sdk.core.plugin.AbstractPlatformInterface;
import com.hzwx.fx.sdk.core.utils.AppUtil;
import com.lingwan.baselibrary.interfaces.LWCallBackListener;
import com.lingwan.lssuedsdk.bean.params.GameRoleParams;
import com.lingwan.lssuedsdk.bean.params.PayParams;
import com.wx.fx.core.application.WXFXSDKApplication;
import com.wx.fx.core.interfaces.CallBackListener;
import com.wx.fx.core.interfaces.LogoutCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class WXinSDK {
    private static final int LOGIN_ATTEMPT_FAILED = 104;
    private static final int LOGIN_CANCELLED = 107;
    private static final int PAY_FAILED = 113;
    private static final int PAY_CANCELLED = 114;
    private static final WXinSDK INSTANCE = new WXinSDK();

    private WXinSDK() {
    }

    public static WXinSDK getInstance() {
        return INSTANCE;
    }

    private static AbstractPlatformInterface plugin() {
        return WXFXSDKApplication.plugin();
    }

    public void setAccountCallBackLister(Activity activity, CallBackListener<Object> callback) {
        plugin().setLoginCallback((result, info, message, unused) -> {
            if (result == FxResult.SUCCESS) {
                callback.onSuccess(json("authorize_code", info.getToken(), "user_id", info.getUserId(),
                        "user_name", info.getAccount(),
                        "xx_game_id", AppUtil.getMetaData(activity, "XX_GAME_ID", "")));
            } else {
                callback.onFailure(result == FxResult.CANCEL ? LOGIN_CANCELLED : LOGIN_ATTEMPT_FAILED, message);
            }
        });
    }

    public void setLogoutCallback(LogoutCallback callback) {
        AbstractPlatformInterface plugin = plugin();
        plugin.setLogoutCallback(() -> {
            if (!plugin.switched()) {
                callback.logout();
            }
        });
    }

    public void init(Activity activity, CallBackListener<Object> callback) {
        FxSdkInfo.setDeviceOaid(deviceOaid(activity));
        plugin().init(activity, new FxInitConfig(), () -> callback.onSuccess(null));
    }

    public void getSDKInfo(Activity activity, LWCallBackListener<Object> callback) {
        plugin().getSDkInfo((success, info, message) -> {
            if (success) {
                callback.onSuccess(json("imei", info.getImei(), "oaid", info.getOaid()));
            } else {
                callback.onFailure(-1, message);
            }
        });
    }

    private static String deviceOaid(Context context) {
        String[] oaid = {""};
        MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                if (isSupport) oaid[0] = supplier.getOAID();
            }

            @Override
            public void onSupport(IdSupplier supplier) {
                oaid[0] = supplier.getOAID();
            }
        });
        return oaid[0];
    }

    public void login(Activity activity, Object unused) {
        plugin().login(activity);
    }

    /** The game's verified user JSON: user_id, user_name and access_token. */
    public void initUserInfo(Activity activity, String userInfo) {
        JSONObject user;
        try {
            user = new JSONObject(userInfo);
        } catch (JSONException e) {
            user = new JSONObject();
        }
        plugin().initUserInfo(activity, user.optString("user_id"), user.optString("user_name"),
                user.optString("access_token"));
    }

    public void switchAccount(Activity activity) {
        plugin().switchingAccount(activity);
    }

    public void logout(Activity activity) {
        plugin().logout(false);
    }

    public void exit(Activity activity) {
        plugin().exitApp(activity);
    }

    public void pay(Activity activity, PayParams params, CallBackListener<Object> callback) {
        JSONObject order = json("gameOrderId", params.getGorder(), "productId", params.getProductID(),
                "productName", params.getProductName(), "currency", "CNY", "amountMinor", params.getMoney(),
                "roleId", params.getRoleID(), "serverId", params.getServerID(),
                "extra", params.getExtension(), "notifyUrl", params.getNotifyUrl());
        PlatformPayParams payment = new PlatformPayParams(
                json("ext_info", order).toString(), params.getServerName());
        plugin().pay(activity, payment, (result, message) -> {
            if (result == FxPayResult.SUCCESS) {
                callback.onSuccess(message);
            } else {
                callback.onFailure(result == FxPayResult.CANCEL ? PAY_CANCELLED : PAY_FAILED, message);
            }
        });
    }

    public void submitRoleInfo(Activity activity, GameRoleParams role) {
        Report[] reports = {null, null, null, Report.CREATE_ROLE, Report.ENTER_GAME, Report.UPGRADE_LEVEL};
        int type = role.getReportType();
        if (type < 0 || type >= reports.length || reports[type] == null) {
            return;
        }
        plugin().reportedData(reports[type], new RoleMessage(role.getRoleId(), role.getRoleName(),
                role.getServerId(), role.getServerName(), Integer.valueOf(role.getRoleLevel())));
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        plugin().onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        plugin().onStart(activity);
    }

    public void onResume(Activity activity) {
        plugin().onResume(activity);
    }

    public void onPause(Activity activity) {
        plugin().onPause(activity);
    }

    public void onStop(Activity activity) {
        plugin().onStop(activity);
    }

    public void onRestart(Activity activity) {
        plugin().onRestart(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        plugin().onWindowFocusChanged(activity, hasFocus);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        plugin().onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        plugin().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        plugin().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        plugin().onSaveInstanceState(activity, outState);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        plugin().onConfigurationChanged(activity, newConfig);
    }

    public void onBackPressed(Activity activity) {
        plugin().onBackPressed(activity);
    }

    public void onDestroy(Activity activity) {
        plugin().onDestroy(activity);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                out.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return out;
    }
}
