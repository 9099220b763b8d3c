/*
 * Static bridge between the game engine and the Pyz channel SDK. init must run first: it records
 * the activity, seeds the launch-login handoff and installs the SDK listener. That listener drops
 * events meant for a stale activity, lets the handoff consume login events, and otherwise maps
 * result codes onto IGameEngineBehavior callbacks. The public static methods are entry points for
 * the C++ layer. They forward to PyzUser, PyzPay and PyzWechat, to the dataProvider and
 * projectBehavior that the Application sets, and to device utilities. All state is shared in
 * static fields.
 */
package com.talrivan.legend;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Build;

import com.talrivan.legend.commonlib.interfaces.ISDKDataProvider;
import com.talrivan.legend.commonlib.permission.PermissionActionHelper;
import com.talrivan.legend.commonlib.permission.PermissionUtil;
import com.talrivan.legend.commonlib.utils.AppUtil;
import com.talrivan.legend.commonlib.utils.CommonUtil;
import com.talrivan.legend.commonlib.utils.DeviceUtil;
import com.talrivan.legend.commonlib.utils.LogUtil;
import com.talrivan.legend.commonlib.utils.NetUtil;
import com.talrivan.legend.delegate.GameLaunchLoginHandoff;
import com.dordavia.sdk.PayParam;
import com.dordavia.sdk.PyzSDK;
import com.dordavia.sdk.SDKCode;
import com.dordavia.sdk.UserParam;
import com.dordavia.sdk.components.PyzPay;
import com.dordavia.sdk.components.PyzUser;
import com.dordavia.sdk.components.PyzWechat;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {

    private static final String TAG = "PlatformSDK";

    /**
     * Holds the activity last passed to init. Most device, permission and cloud-game helpers
     * dereference it, so they need init to have run.
     */
    private static Activity activity;

    /**
     * Holds the launch-time login result taken from GameData. channelLogin asks it first, and it
     * sees every SDK event before dispatch.
     */
    private static final GameLaunchLoginHandoff launchLoginHandoff = new GameLaunchLoginHandoff();

    /**
     * Returns the DEBUG build flag, which is false in this release build.
     */
    public static boolean isOfficialSDK() {
        return BuildConfig.DEBUG;
    }
    /**
     * These three fields are assigned from outside; the Application sets projectBehavior and
     * dataProvider. Only getUUID2, getAppID and the report methods check them for null; the other
     * methods need them set.
     */
    public static IGameEngineBehavior gameEngineBehavior;
    public static ISDKDataProvider dataProvider;
    public static IProjectBehavior projectBehavior;
    /**
     * gameEngineBehavior must be set before this call, because its GameData supplies the launch
     * login result handed to the handoff.
     */
    public static void init(final Activity activity) {
        PlatformSDK.activity = activity;
        launchLoginHandoff.initialize(activity, gameEngineBehavior.getGameData().takeLaunchSdkLoginResult());
        // The lambda captures this call's activity. If init has since run with another activity,
        // the comparison fails and the event is dropped.
        PyzSDK.getInstance().setSDKListener((sdkCode, data) -> {
            if (PlatformSDK.activity != activity) {
                return;
            }
            // When the handoff returns true, the event counts as consumed and never reaches
            // dispatchSDKResult.
            if (launchLoginHandoff.handleEvent(sdkCode, data)) {
                return;
            }
            dispatchSDKResult(sdkCode, data);
        });
    }

    /**
     * 分发 SDK 返回的事件
     */
    private static void dispatchSDKResult(SDKCode sdkCode, String data) {

        // Login success and failure both go to onLoginResult, and relogin success and failure both
        // go to onSwitchAccount, so the engine must tell them apart from data. Pay results send
        // sdkCode.ordinal() as the code. Any other code is only logged.
        LogUtil.print(TAG, "code = " + sdkCode);

        if (sdkCode == SDKCode.CODE_LOGIN_SUCCESS || sdkCode == SDKCode.CODE_LOGIN_FAIL) {
            gameEngineBehavior.onLoginResult(data);
        } else if (sdkCode == SDKCode.CODE_PAY_SUCCESS) {
            gameEngineBehavior.onPayResult(sdkCode.ordinal(), data, true);
        } else if (sdkCode == SDKCode.CODE_PAY_FAIL || sdkCode == SDKCode.CODE_PAY_CANCEL) {
            gameEngineBehavior.onPayResult(sdkCode.ordinal(), data, false);
        } else if (sdkCode == SDKCode.CODE_RELOGIN_SUCCESS || sdkCode == SDKCode.CODE_RELOGIN_FAIL) {
            gameEngineBehavior.onSwitchAccount(data);
        } else if (sdkCode == SDKCode.CODE_LOGOUT_SUCCESS) {
            gameEngineBehavior.onLogout();
        } else if (sdkCode == SDKCode.CODE_EXIT_SUCCESS) {
            gameEngineBehavior.onExit();
        }
    }

    /**
     * 重置启动登录转接缓存
     */
    public static void clearLaunchLogin() {
        launchLoginHandoff.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// 下面是C++层调用的SDK函数/////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public static void channelLogin(String param, String extendParam){
        // param and extendParam are ignored. The handoff receives a consumer that forwards a login
        // result to onLoginResult and a fallback that starts PyzUser login; the SDK's answer then
        // comes back through the listener set in init.
        launchLoginHandoff.request(
                loginInfo -> gameEngineBehavior.onLoginResult(loginInfo),
                () -> PyzUser.getInstance().login()
        );
    }

    public static void channelSwitchAccount() {
        PyzUser.getInstance().relogin();
    }

    public static void channelLogout(){
        LogUtil.print(TAG, "第三方SDK logout");
        // Auxiliary SDKs are notified through dataProvider before the channel logout starts.
        notifyAuxiliarySDKLogout();
        PyzUser.getInstance().logout();
    }

    public static void channelExit(){
        PyzUser.getInstance().exit();
    }

    public static void channelInitUserInfo(String data) {
        LogUtil.print(TAG, "channelInitUserInfo:" + data);
        PyzUser.getInstance().initSDKUserInfo(data);
    }

    public static void pay(int payPlatform, String data) {
        // Starts from an empty JSON object and sets the platform code and raw order string
        // directly. channelPay instead builds PayParam from the caller's whole JSON.
        PayParam param = new PayParam("{}");
        param.payPlatform = payPlatform;
        param.orderInfo = data;
        PyzPay.getInstance().pay(param);
    }

    public static void channelPay(String data) {
        PayParam param = new PayParam(data);
        PyzPay.getInstance().pay(param);
    }

    /**
     * Only WeChat (code 1) is probed, by asking whether its app is installed. Every other code,
     * including unknown ones, returns true.
     */
    public static boolean hasPayPlatform(int platform) {
        boolean has = false;
        if (platform == PayPlatformType.WECHAT.value()) {
            has = PyzWechat.getInstance().isWXAppInstalled();
        } else {
            has = true; // 其他支付方式一律视为可用
        }
        return has;
    }

    /**
     * The value is only stored and logged; nothing in this class reads it.
     */
    public static boolean useServerBillIn = false;
    public static void setUseServerBillIn(boolean b) {
        LogUtil.print(TAG, "setUseServerBillIn: " + b);
        useServerBillIn = b;
    }

    /**
     * Returns a constant regardless of device state; hasPayPlatform is the per-platform check.
     */
    public static String getPaySDKList() {
        return "1.2";
    }

    public static void channelSetRoleInfo(String roleInfo){
        LogUtil.print(TAG, "channelSetRoleInfo:" + roleInfo);
        try {
            // sceneId is read first. A missing key or malformed JSON throws JSONException, which
            // is only logged. For example, sceneId 0 creates the role, 1 to 4 update it, and 7 is
            // logged as unsupported.
            int sceneId = new JSONObject(roleInfo).getInt("sceneId");
            // UserParam is built from the full JSON string, not only from the parsed sceneId.
            UserParam param = new UserParam(roleInfo);
            switch (sceneId) {
                case 0:
                    PyzUser.getInstance().create(param);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    PyzUser.getInstance().update(param);
                    break;
                default:
                    LogUtil.print(TAG, "channelSetRoleInfo unsupported sceneId=" + sceneId);
                    break;
            }
        } catch (JSONException e) {
            LogUtil.print(TAG, "channelSetRoleInfo invalid data: " + e);
        }
    }

    public static String getAccountInfo() {
        // These getters dereference gameEngineBehavior, its GameData or projectBehavior directly
        // and throw NullPointerException if any of them is null.
        return gameEngineBehavior.getGameData().getAccountInfo();
    }

    public static boolean useTokenLoginFailureIsOpenLoginGUI() {
        return projectBehavior.useTokenLoginFailureIsOpenLoginGUI();
    }
    public static String getStPoint() {
        return gameEngineBehavior.getGameData().getStPoint();
    }

    /** 调起微信授权登录 */
    public static void wxSignIn() {
        PyzWechat.getInstance().signIn();
    }

    /**
     * 微信分享文字
     */
    public static void wxShareText(int scene, String text) {
        PyzWechat.getInstance().shareText(scene, text);
    }

    /**
     * 微信分享图片
     */
    public static void wxShareCapture(int scene, String imagePath) {
        PyzWechat.getInstance().shareCapture(scene, imagePath);
    }

    /**
     * 微信分享链接
     */
    public static void wxShareWebpage(int scene, String title, String description, String url) {
        PyzWechat.getInstance().shareWebpage(scene, url, title, description);
    }

    /**
     * Native entry points implemented in the C++ library. Nothing in this class calls them,
     * because SDK results go through gameEngineBehavior.
     */
    public static native void onChannelPayResult(int code, String msg);

    public static native void onChannelExit();

    public static native void onChannelLogout();

    public static native void onChannelLoginResult(String loginInfo);

    public static native void onChannelSwitchAccountResult(String switchInfo);

    public static native void onWechatAuthResult(int successCode, String authCode);

    public static native void onWeChatShare(boolean success);

    public static void notifyAuxiliarySDKLogout() {
        dataProvider.notifyAuxiliarySDKLogout();
    }

    public static native void onHTPToken(String token);
    public static native void onHTPHeartBeat(int mt, byte[] heartBuf, int heartLen, byte[] htpBuf);
    public static native void onStartCloudGame(int deviceCode, String zoneName, String h5token, int accountType, int loadingType);

    public static native void onClickCloudGameFloatingIcon();

    public static void reportRegister(String roleInfo) {
        // Only reportRegister also skips a null or empty roleInfo. Every report method returns
        // silently when dataProvider is null and catches any Exception, logging just its class
        // name, so a failed report does not reach the caller.
        if (dataProvider == null || roleInfo == null || roleInfo.isEmpty()) {
            return;
        }
        try {
            dataProvider.reportRegister(roleInfo);
        } catch (Exception e) {
            LogUtil.print(TAG, "reportRegister failed: " + e.getClass().getSimpleName());
        }
    }

    public static void reportLogin(String roleInfo) {
        if (dataProvider == null) {
            return;
        }
        try {
            dataProvider.reportLogin(roleInfo);
        } catch (Exception e) {
            LogUtil.print(TAG, "reportLogin failed: " + e.getClass().getSimpleName());
        }
    }

    public static void reportCreateRole(String roleInfo) {
        if (dataProvider == null) {
            return;
        }
        try {
            dataProvider.reportCreateRole(roleInfo);
        } catch (Exception e) {
            LogUtil.print(TAG, "reportCreateRole failed: " + e.getClass().getSimpleName());
        }
    }

    public static void reportPayStart(String orderId, String amount, String channel, String payMethod) {
        if (dataProvider == null) {
            return;
        }
        try {
            dataProvider.reportPayStart(orderId, amount, channel, payMethod);
        } catch (Exception e) {
            LogUtil.print(TAG, "reportPayStart failed: " + e.getClass().getSimpleName());
        }
    }

    public static void reportServerPaySuccess(String orderId, String productId, String productName, String price, int quantity) {
        if (dataProvider == null) {
            return;
        }
        try {
            dataProvider.reportServerPaySuccess(orderId, productId, productName, price, quantity);
        } catch (Exception e) {
            LogUtil.print(TAG, "reportServerPaySuccess failed: " + e.getClass().getSimpleName());
        }
    }

    public static void reportEvent(String eventName, String extra) {
        if (dataProvider == null) {
            return;
        }
        try {
            dataProvider.reportEvent(eventName, extra);
        } catch (Exception e) {
            LogUtil.print(TAG, "reportEvent failed: " + e.getClass().getSimpleName());
        }
    }

    public static boolean isEmulator() {
        return gameEngineBehavior.getGameData().isEmulator();
    }
    /**
     * getUUID throws if the engine or its GameData is null. getUUID2 guards both and turns a null
     * id into an empty string.
     */
    public static String getUUID() {return gameEngineBehavior.getGameData().getDeviceId();}
    public static String getUUID2() {
        if (gameEngineBehavior == null || gameEngineBehavior.getGameData() == null) {
            return "";
        }
        String uuid = getUUID();
        return uuid == null ? "" : uuid;
    }
    /**
     * Always returns an empty string; no hardware address is read.
     */
    public static String getMacAddress() {
        return "";
    }
    public static String getDeviceType() { return DeviceUtil.getDeviceType(activity.getApplicationContext()); }
    public static String getDeviceData() { return DeviceUtil.getDeviceData(); }
    public static String getOaid() { return DeviceUtil.getOaid(); }
    public static String getWebViewUserAgent() { return DeviceUtil.getWebViewUserAgent(); }
    /**
     * Compares NetUtil's network type with TYPE_WIFI. It reads activity, so init must have run.
     */
    public static boolean isWifiConnected() {
        return NetUtil.getNetType(activity.getBaseContext()) == ConnectivityManager.TYPE_WIFI;
    }
    public static int getNetSignalLevel() { return DeviceUtil.getNetSignalLevel(activity); }
    /**
     * batteryLevel, batteryCharging and notchHeight are public fields written from outside this
     * class. Their getters return the last value written, which starts at 0 or false.
     */
    public static int batteryLevel = 0;
    public static int getBatteryLevel() { return batteryLevel; }
    public static boolean batteryCharging = false;
    public static boolean batteryIsCharging() { return batteryCharging; }
    public static void setMobileBrightness(float brightness) { DeviceUtil.setMobileBrightness(activity, brightness);}
    public static float getMobileBrightness() { return DeviceUtil.getMobileBrightness(activity); }
    public static int notchHeight = 0; // 顶部刘海高度
    public static int getNotchHeight() {return notchHeight;}
    public static int getAppVersion() { return AppUtil.getVersionCode(activity); }
    public static String getAppName() {
        if (activity == null) {
            return "";
        }
        // The label comes from the application info through PackageManager. A null activity gives
        // an empty string instead of an exception.
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        return (appName == null) ? "" : appName.toString();
    }
    public static String getAppID() {
        if (gameEngineBehavior == null || gameEngineBehavior.getGameData() == null) {
            return "";
        }
        String appId = gameEngineBehavior.getGameData().getAppId();
        return appId == null ? "" : appId;
    }
    public static String getAppPackageName() {
        // Any exception, including the NullPointerException thrown when init has not run, gives an
        // empty string.
        try {
            return activity.getApplication().getPackageName();
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * The array position is the permission index the engine passes to requestPermission: 0
     * requests audio recording and 1 requests storage write.
     */
    private static final String[] REQUEST_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,    // 录音权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,    // 保存图片权限
    };
    public static void requestPermission(int index) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Out-of-range indexes such as -1 or 2 are logged and ignored.
        if (index < 0 || index >= REQUEST_PERMISSIONS.length) {
            LogUtil.print(TAG, "Invalid permission index: " + index);
            return;
        }
        // The request code is the index plus 100, so index 1 sends 101, and subtracting 100
        // recovers the index.
        PermissionUtil.requestPermission(activity, REQUEST_PERMISSIONS[index], index + PermissionUtil.REQUEST_RECORD_PERMISSION); // 100-xxx
    }
    public static boolean saveImageToSystemMedia(String base64) {
        // Below Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE. Without it, the
        // save is handed to PermissionActionHelper and false is returned at once. On Q and later
        // the permission is not checked.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            if (!PermissionUtil.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionActionHelper.saveImageToSystemMedia(activity, base64);
                return false;
            }
        }
        return CommonUtil.saveImageToSystemMedia(activity, base64);
    }
    public static void setPasteboardText(String text) { CommonUtil.setPasteboardText(activity, text); }
    public static String getClipboardText() { return CommonUtil.getClipboardText(activity); }
    public static boolean joinQQGroup(String key) {
        return CommonUtil.joinQQGroup(activity, key);
    }
    public static void LoadUrlWithScheme(String url) { DeviceUtil.loadUrlWithScheme(activity, url); }

    /**
     * Logs every argument, including the game JSON, then forwards to dataProvider, which must be
     * set.
     */
    public static void setYidunRoleInfo(String roleId,String roleName,String roleAccount,String roleServer,String gameJson)
    {
        LogUtil.print(TAG, "PlatformSDK setYidunRoleInfo roleId:" + roleId + " roleName:" + roleName + " roleAccount:" + roleAccount + " roleServer:" + roleServer + " gameJson:" + gameJson);
        dataProvider.setYidunRoleInfo(roleId,roleName,roleAccount,roleServer,gameJson);
    }

    public static void setHTPImpIoctl(int gamePlayId, int sceneId)
    {
        LogUtil.print(TAG, "PlatformSDK setHTPImpIoctl gamePlayId:" + gamePlayId + " sceneId:" + sceneId);
        dataProvider.setHTPImpIoctl(gamePlayId, sceneId);
    }

    /**
     * 关闭云游戏弹窗
     */
    public static void closeCloudGameDialog() {
        // The cloud-game methods need activity, projectBehavior and gameEngineBehavior to be set.
        // They pass the current activity and GameData to the project behavior.
        projectBehavior.closeCloudGameDialog(activity, gameEngineBehavior.getGameData());
    }

    /**
     * 是否可以显示云游戏悬浮icon
     */
    public static boolean canShowCloudFloatingIcon() {
        return projectBehavior.canShowCloudFloatingIcon();
    }

    /**
     * 展示云游戏悬浮icon
     */
    public static void showCloudGameFloatingIcon() {
        // The callback carries an icon click on to the engine through
        // onClickCloudGameFloatingIconEvent.
        projectBehavior.showCloudGameFloatingIcon(activity, gameEngineBehavior.getGameData(), () -> {
            gameEngineBehavior.onClickCloudGameFloatingIconEvent();
        });
    }

    /**
     * 移除云游戏悬浮icon
     */
    public static void dismissCloudGameFloatingIcon() {
        projectBehavior.dismissCloudGameFloatingIcon();
    }

    /**
     * @explain 展示云游戏时长消息
     * @param message
     */
    public static void showCloudGameResultMessage(String message) {
        projectBehavior.showCloudGameResultMessage(activity, message);
    }

    /**
     * 云游戏设备ID
     */
    public static int getCloudDeviceId() {
        // The cloud device id and URL come from GameData directly; this class never calls
        // IProjectBehavior.getCloudDeviceId or getCloudGameUrl.
        return gameEngineBehavior.getGameData().getCloudDeviceId();
    }

    /**
     * 云游戏API
     */
    public static String getCloudGameUrl() {
        return gameEngineBehavior.getGameData().getCloudApi();
    }

    /**
     * 展示启动云游戏页面
     * boolean showDialog  是否显示启动dialog，不显示只播放loading动画
     * String msg          在非排队状态下改变文字
     */
    public static void showStartCloudGameView(boolean showDialog,String msg) {
        projectBehavior.showStartCloudGameView(activity, showDialog, msg);
    }
}
