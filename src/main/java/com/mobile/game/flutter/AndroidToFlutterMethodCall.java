/*
 * Serves the Dart side over the "com.talrivan.legend/native.to.flutter" method channel and can also
 * call Dart on that same channel. Instances come only from registerWith, which creates the
 * channel, stores it and installs the handler; invokeMethod depends on that stored channel.
 * onMethodCall branches on the method name. Most branches answer at once, but
 * prepareGameEntryLogin answers later from its callback. The entry-login branches work only when
 * the host activity is a LegendMainActivity. Third-party SDK startup runs once per instance, and
 * the product values come from the Config singleton.
 */
package com.mobile.game.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.talrivan.legend.commonlib.BootstrapReflector;
import com.talrivan.legend.commonlib.utils.AbiUtil;
import com.talrivan.legend.commonlib.utils.AppUtil;
import com.talrivan.legend.commonlib.utils.ApplicationUtil;
import com.talrivan.legend.commonlib.utils.DeviceUtil;
import com.mobile.game.acivity.LegendMainActivity;
import com.mobile.game.core.Config;
import com.mobile.game.sdklib.oaid.OaidHelper;
import com.mobile.game.sdklib.third.SDKManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidToFlutterMethodCall implements MethodChannel.MethodCallHandler {
    private static final String TAG = "AndroidToFlutterMethodC";
    /**
     * The host screen, used as the Android context and tested against LegendMainActivity before
     * any entry-login call.
     */
    private final Activity activity;

    private AndroidToFlutterMethodCall(Activity activity) {
        this.activity = activity;
    }


    private MethodChannel channel;
    /**
     * Per-instance guard, so a repeated initThirdSDK call never runs startInit twice. An instance
     * made by another registerWith call starts at false.
     */
    private boolean hasInitSDKManager;

    public static AndroidToFlutterMethodCall registerWith(Activity activity, BinaryMessenger messenger) {
        AndroidToFlutterMethodCall instance = new AndroidToFlutterMethodCall(activity);
        final MethodChannel channel = new MethodChannel(messenger, "com.talrivan.legend/native.to.flutter");
        instance.channel = channel;
        channel.setMethodCallHandler(instance);
        return instance;
    }

    /**
     * Sent back unchanged by the "isEmulator" call; it is false unless a caller sets it.
     */
    public boolean isEmulator = false;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        if ("supportsGameEntryLogin".equals(call.method)) {
            // The type test short-circuits, so other hosts answer false without a cast.
            boolean supportedLogin = activity instanceof LegendMainActivity
                    && ((LegendMainActivity) activity).getEntryLogin().supports(call.argument("oemid"));
            result.success(supportedLogin);
        } else if ("prepareGameEntryLogin".equals(call.method)) {
            if (!(activity instanceof LegendMainActivity)) {
                result.error("INVALID_HOST", "当前页面不支持前置登录", null);
                return;
            }
            try {
                JSONObject initParams = new JSONObject();
                // Missing values become "", so the JSON always carries both keys. A non-string
                // argument fails the cast, and that error is not the JSONException caught below.
                initParams.put("AgentID", call.argument("agentId") == null ? "" : (String) call.argument("agentId"));
                initParams.put("WechatAPPID", call.argument("wxAppId") == null ? "" : (String) call.argument("wxAppId"));
                // These come from Config, so parseJson must have run first or the default empty
                // strings are sent.
                initParams.put("ProductCode", Config.getInstance().getProductCode());
                initParams.put("ProductKey", Config.getInstance().getProductKey());
                initParams.put("appId", Config.getInstance().getAppId());
                ((LegendMainActivity) activity).getEntryLogin().prepare(
                        (String) call.argument("oemid"),
                        initParams.toString(),
                        Boolean.TRUE.equals(call.argument("forceLogin")),
                        (status, message) -> {
                            Map<String, Object> response = new HashMap<>();
                            response.put("status", status);
                            response.put("message", message);
                            result.success(response);
                        });
            } catch (JSONException exception) {
                result.error("INVALID_CONFIG", "SDK 初始化参数无效", null);
            }
        } else if ("cancelGameEntryLogin".equals(call.method)) {
            if (activity instanceof LegendMainActivity) {
                ((LegendMainActivity) activity).getEntryLogin().cancel();
            }
            // Answers true on every host, including those where nothing was cancelled.
            result.success(true);
        } else if ("launchPreparedGame".equals(call.method)) {
            if (activity instanceof LegendMainActivity) {
                ((LegendMainActivity) activity).launchPreparedGame(call.argument("data"), result);
            } else {
                result.error("INVALID_HOST", "当前页面无法进入游戏", null);
            }
        } else if ("installApp".equals(call.method)) {
            // The string form of the arguments is used as a file path, so the arguments must not
            // be null.
            String url = call.arguments.toString();
            File apkFile = new File(url);
            if (apkFile.exists()) {
                // The authority is the package name plus ".provider". FileProvider rejects a file
                // that this provider's paths don't cover.
                Uri apkUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", apkFile);
                ApplicationUtil.installApk(activity, apkUri);
                result.success(true);
            } else {
                result.success(false);
            }
        } else if ("initThirdSDK".equals(call.method)) {
            // Missing values fall back to defaults: a call with only gameServerId 12 sends ("0",
            // 12, 0) to SDKManager.
            String gameGroupIdStr = call.argument("gameGroupId");
            if (TextUtils.isEmpty(gameGroupIdStr)) {
                gameGroupIdStr = "0";
            }
            Integer gameServerId = call.argument("gameServerId");
            if (gameServerId == null) {
                gameServerId = 0;
            }
            Integer gameAgentId = call.argument("gameAgentId");
            if (gameAgentId == null) {
                gameAgentId = 0;
            }

            // The server data goes to SDKManager on every call, even when startInit has already
            // run.
            SDKManager.getInstance().withGameServerData(gameGroupIdStr, gameServerId, gameAgentId);
            initThirdSDKDelegate();
            // The OAID lookup runs on every call; its value reaches DeviceUtil.setOaid through the
            // callback.
            OaidHelper.callFromReflect(activity, DeviceUtil::setOaid);
            result.success(true);
        } else if ("getFinalTid".equals(call.method)) {
            // The Dart-facing name differs: this call returns Config's subAgentId.
            result.success(Config.getInstance().getSubAgentId());
        } else if ("getFinalSubPackageId".equals(call.method)) {
            result.success(Config.getInstance().getSubPackageId());
        } else if ("exit".equals(call.method)) {
            // Dart gets its answer, then the cached engine is destroyed and the process exits.
            result.success(true);
            FlutterUtil.destroyFlutterEngine();
            System.exit(0);
        } else if ("uploadOemId".equals(call.method)) {
            String oemId = call.argument("oemid");
            Log.e(TAG, "onMethodCall: uploadOemId--->" + oemId);
            // The channel id is kept in the static AppUtil.oemId and also passed to entry login
            // when the host allows it; the reply is the integer 1.
            AppUtil.oemId = oemId;
            if (activity instanceof LegendMainActivity) {
                ((LegendMainActivity) activity).getEntryLogin().channelChanged(oemId);
            }
            result.success(1);
        } else if ("setCanRequestPermission".equals(call.method)) {
            // Only the exact string "1" enables permission requests; null or any other value
            // disables them.
            boolean canRequestPermission = TextUtils.equals(call.argument("canRequestPermission"), "1");
            Log.e(TAG, "onMethodCall: canRequestPermission--->" + canRequestPermission);
            AppUtil.canRequestPermission = canRequestPermission;
            result.success(true);
        } else if ("getAndroidOsVersion".equals(call.method)) {
            // Replies with the integer API level, not a release name.
            result.success(Build.VERSION.SDK_INT);
        } else if ("getDeviceId".equals(call.method)) {
            result.success(DeviceUtil.getDeviceId(activity));
        } else if ("getAbiTypeStr".equals(call.method)) {
            result.success(AbiUtil.abiStr);
        } else if ("isEmulator".equals(call.method)) {
            result.success(isEmulator);
        } else if ("boostrapInit".equals(call.method)) {
            // Each boostrap call passes the raw string form of its arguments to
            // BootstrapReflector; init and use_data_dir reply with an empty string.
            BootstrapReflector.InitNativeLibBeforeUnityPlay(call.arguments.toString(), false);
            result.success("");
        } else if ("boostrapGetArchAbi".equals(call.method)) {
            result.success(BootstrapReflector.get_arch_abi());
        } else if ("boostrapUseDataDir".equals(call.method)) {
            BootstrapReflector.use_data_dir(call.arguments.toString());
            result.success("");
        } else if ("boostrapCheckNewApk".equals(call.method)) {
            result.success(BootstrapReflector.check_newapk(call.arguments.toString()));
        } else {
            // Any method name not matched above gets notImplemented, so Dart sees it as missing.
            result.notImplemented();
        }
    }

    /**
     * Starts SDKManager with the host activity only on the first call for this instance.
     */
    private void initThirdSDKDelegate() {
        Log.e(TAG, "initThirdSDKDelegate: hasInit---->" + hasInitSDKManager);
        if (hasInitSDKManager)
            return;
        SDKManager.getInstance().startInit(activity);
        hasInitSDKManager = true;
    }

    /**
     * Sends an implicit broadcast that carries only the action and one string extra.
     */
    private static void startIntent(Context context, String action, String key, String value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * Needs the channel set by registerWith. The outcome on the Dart side is only logged and never
     * reaches the caller.
     */
    public void invokeMethod(String methodName, Map<String, String> argument) {
        channel.invokeMethod(methodName, argument, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                Log.d("flutter", "invokeMethod: success");
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMsg, @Nullable Object errorDetails) {
                Log.d("flutter", "invokeMethod: error");
            }

            @Override
            public void notImplemented() {
                Log.d("flutter", "invokeMethod: notImplemented");
            }
        });
    }
}
