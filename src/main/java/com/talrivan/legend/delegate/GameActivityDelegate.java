/*
 * Forwards a game Activity's lifecycle, permission, intent and result callbacks to SDKManager and
 * PyzSDK, and fills shared PlatformSDK state that the game reads. onCreate must run first. It
 * creates the navigation bar used by onResume and onWindowFocusChanged, and it registers the
 * battery receiver and the EventBus subscription that onDestroy removes. Battery values and notch
 * height reach PlatformSDK static fields through callbacks. Pay, heartbeat and token events arrive
 * on the main thread through EventBus and go to the engine; heartbeat and token events pass only
 * once the state provider reports the engine ready.
 */
package com.talrivan.legend.delegate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;

import com.talrivan.legend.IGameEngineBehavior;
import com.talrivan.legend.PlatformSDK;
import com.talrivan.legend.commonlib.permission.PermissionActionHelper;
import com.talrivan.legend.commonlib.utils.LogUtil;
import com.talrivan.legend.commonlib.utils.NavigationBar;
import com.talrivan.legend.gamedata.DmsGameData;
import com.talrivan.legend.gamedata.GameData;
import com.talrivan.legend.receiver.BatteryReceiver;
import com.talrivan.legend.receiver.IBatteryListener;
import com.mobile.game.sdklib.event.PayEvent;
import com.mobile.game.sdklib.event.YidunHeartBeatEvent;
import com.mobile.game.sdklib.event.YidunTokenEvent;
import com.mobile.game.sdklib.third.SDKEvent;
import com.mobile.game.sdklib.third.SDKManager;
import com.dordavia.sdk.IWechatListener;
import com.dordavia.sdk.PyzSDK;
import com.dordavia.sdk.components.PyzWechat;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivityDelegate {

    private static final String TAG = "GameActivityDelegate";
    /**
     * Bundle key for whether the cloud game floating icon was showing. onSaveInstanceState writes
     * it and onCreate reads it, so the icon comes back after the Activity is recreated.
     */
    private static final String CLOUD_GAME_FLOAT_KEY = "CLOUD_GAME_FLOAT_KEY";
    private final Activity activity;
    private final IGameEngineBehavior engineBehavior;
    private final GameEngineStateProvider engineStateProvider;
    /**
     * Set in registerBatteryReceiver; onDestroy unregisters it only when it is non-null.
     */
    private BatteryReceiver batteryReceiver;
    /**
     * Null until onCreate runs; onResume and onWindowFocusChanged dereference it without a check.
     */
    private NavigationBar navigationBar;

    public GameActivityDelegate(Activity activity, IGameEngineBehavior engineBehavior, GameEngineStateProvider engineStateProvider) {
        this.activity = activity;
        this.engineBehavior = engineBehavior;
        this.engineStateProvider = engineStateProvider;
    }

    public void onCreate(Bundle savedInstanceState) {
        navigationBar = new NavigationBar(activity);
        //初始化默认的渠道号
        GameData gameData = engineBehavior.getGameData();
        // DmsGameData sends the agent id plus the shown version name with BUGLY_SET_DATA. Any
        // other GameData sends only the agent id with BUGLY_SET_CHANNEL.
        if (gameData instanceof DmsGameData) {
            DmsGameData dmsGameData = (DmsGameData) gameData;
            SDKManager.getInstance().onEvent(activity, SDKEvent.BUGLY_SET_DATA, dmsGameData.getAgentId(), dmsGameData.getShowVerName());
        } else {
            SDKManager.getInstance().onEvent(activity, SDKEvent.BUGLY_SET_CHANNEL, engineBehavior.getGameData().getAgentId());
        }
        //SDK初始化，建议放在入口Activity onCreate中处理
        SDKManager.getInstance().onActivityCreate(activity, savedInstanceState);
        registerWechatListener();
        registerBatteryReceiver();
        initNotchScreen();
        // The engine is stored in the static PlatformSDK field before the project behavior calls
        // and PlatformSDK.init that follow.
        PlatformSDK.gameEngineBehavior = engineBehavior;
        PlatformSDK.projectBehavior.initCloudGameManager(activity, engineBehavior);
        PlatformSDK.projectBehavior.bindAIDLService(activity);
        PlatformSDK.init(activity);
        // Registration lets the @Subscribe handlers below receive PayEvent, YidunHeartBeatEvent
        // and YidunTokenEvent until onDestroy unregisters this object.
        EventBus.getDefault().register(this);
        // The icon is restored only when the bundle carries a saved true flag. A fresh start, with
        // a null bundle, or a missing key leaves the icon hidden.
        if(savedInstanceState!=null &&savedInstanceState.getBoolean(CLOUD_GAME_FLOAT_KEY,false)==true){
            PlatformSDK.showCloudGameFloatingIcon();
        }
        // PyzSDK.init gets its parameter JSON here, before PyzSDK.onCreate is called on the next
        // line.
        initPyzSDK();
        //SDK初始化
        PyzSDK.getInstance().onCreate(savedInstanceState);
    }

    /**
     * Builds one JSON string from GameData holding the WeChat app id, agent id, product key,
     * product code and app id. If building it throws JSONException, init is not called at all.
     */
    private void initPyzSDK() {
        try {
            JSONObject sdkParams = new JSONObject();
            sdkParams.put("WechatAPPID", engineBehavior.getGameData().getWxAppId());
            sdkParams.put("AgentID", engineBehavior.getGameData().getAgentId());
            sdkParams.put("ProductKey", engineBehavior.getGameData().getProductKey());
            sdkParams.put("ProductCode", engineBehavior.getGameData().getProductCode());
            sdkParams.put("appId", engineBehavior.getGameData().getAppId());
            PyzSDK.getInstance().init(activity, sdkParams.toString());
        } catch (JSONException ignored) {
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        PyzSDK.getInstance().onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PyzSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean handlesBackPressed() {
        return PyzSDK.getInstance().handlesBackPressed();
    }

    public void onSaveInstanceState(Bundle outState) {
        PyzSDK.getInstance().onSaveInstanceState(outState);
        outState.putBoolean(CLOUD_GAME_FLOAT_KEY,PlatformSDK.projectBehavior.isShowCloudGameFloatView());
    }

    public void onStart() {
        SDKManager.getInstance().onActivityStart(activity);
        PyzSDK.getInstance().onStart();
    }

    public void onPause() {
        SDKManager.getInstance().onActivityPause(activity);
        PyzSDK.getInstance().onPause();
    }

    public void onStop() {
        SDKManager.getInstance().onActivityStop(activity);
        PyzSDK.getInstance().onStop();
    }

    public void onRestart() {
        PyzSDK.getInstance().onRestart();
    }

    /**
     * Undoes what onCreate set up: the battery receiver, the EventBus subscription, the AIDL
     * binding and the cloud game UI. The WeChat component is released before PyzSDK.onDestroy.
     */
    public void onDestroy() {
        PlatformSDK.clearLaunchLogin();
        SDKManager.getInstance().onActivityDestroy(activity);
        // unregisterReceiver throws if the receiver is not registered. The error is only logged,
        // so the remaining teardown steps still run.
        if (batteryReceiver != null) {
            try {
                activity.unregisterReceiver(batteryReceiver);
            } catch (Exception e) {
                LogUtil.print(TAG, "unregister batteryReceiver error: " + e.getMessage());
            }
        }
        // The isRegistered check makes this step do nothing if registration never happened or was
        // already undone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        PlatformSDK.projectBehavior.unBindAIDLService(activity);
        PlatformSDK.dismissCloudGameFloatingIcon();
        PlatformSDK.closeCloudGameDialog();
        PyzWechat.getInstance().release();
        PyzSDK.getInstance().onDestroy();
    }

    public void onResume() {
        // Passes true as though focus were gained, so the navigation bar handling is applied again
        // on every resume, before the SDK resume calls.
        navigationBar.onWindowFocusChanged(true);
        SDKManager.getInstance().onActivityResume(activity);
        PyzSDK.getInstance().onResume();
    }

    public void onNewIntent(Intent intent) {
        PyzSDK.getInstance().onNewIntent(intent);
    }

    public void onBackPressed() {
        PyzSDK.getInstance().onBackPressed();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        navigationBar.onWindowFocusChanged(hasFocus);
        PyzSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * Routes PyzSDK WeChat callbacks to the engine. A share always reports true, and the auth code
     * goes on with its status int. Pay responses go to the same onPayResult that handlePayResult
     * uses, with isSuccess passed through.
     */
    private void registerWechatListener() {
        PyzSDK.getInstance().setWechatListener(new IWechatListener() {
            @Override
            public void onWeChatShare() {
                engineBehavior.onWeChatShare(true);
            }

            @Override
            public void onWechatAuthResult(int code, String authCode) {
                engineBehavior.onWechatAuthResult(code, authCode);
            }

            @Override
            public void onWechatPayResponse(int resultCode, String errorMsg, boolean isSuccess) {
                engineBehavior.onPayResult(resultCode, errorMsg, isSuccess);
            }
        });
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once and then each change. The listener drops scale, so batteryLevel holds the raw level: a
     * level of 45 on a scale of 200 is stored as 45, not as a percentage.
     */
    private void registerBatteryReceiver() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver(new IBatteryListener() {
            @Override
            public void onBatteryLevelChanged(int level, int scale, boolean isCharging) {
                PlatformSDK.batteryCharging = isCharging;
                PlatformSDK.batteryLevel = level;
            }
        });
        activity.registerReceiver(batteryReceiver, ifilter);
    }

    /**
     * Content is first allowed to extend into the notch, then notch info is requested through a
     * callback. When there is no notch, PlatformSDK.notchHeight is left as it was.
     */
    private void initNotchScreen() {
        NotchScreenManager.getInstance().setDisplayInNotch(activity);
        NotchScreenManager.getInstance().getNotchInfo(activity, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {

                if (notchScreenInfo.hasNotch) {
                    // Each rect overwrites notchHeight with its right edge, so the last rect in
                    // the list decides the value. For example, rects ending at x=80 and then x=120
                    // leave 120.
                    for (Rect rect : notchScreenInfo.notchRects) {
                        PlatformSDK.notchHeight = rect.right;
                    }

                }

            }
        });
    }

    /**
     * The event's boolean becomes 12 when true and 13 when false. The third argument is always
     * true, whereas the WeChat pay path forwards its own isSuccess.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePayResult(PayEvent event) {
        LogUtil.print(TAG, "pay result: " + event.toString());
        engineBehavior.onPayResult(event.isPayResult() ? 12 : 13, event.getPayMessage(), true);
    }

    /**
     * Events that arrive while the engine is not ready are dropped, not queued. getBytes() runs
     * twice with the same default charset, so the length passed always matches the byte array
     * passed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleYidunHeartData(YidunHeartBeatEvent event) {
        if (engineStateProvider.isGameEngineReadyForEvents()) {
            engineBehavior.onHTPHeartBeat(
                    event.getInfo().getBytes().length,
                    event.getInfo().getBytes(),
                    event.getCryptInfo().length, event.getCryptInfo());
        }
    }

    /**
     * Like the heartbeat handler, this drops tokens instead of holding them while the engine is
     * not ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleYidunToken(YidunTokenEvent event) {
        if (engineStateProvider.isGameEngineReadyForEvents()) {
            engineBehavior.onHTPToken(event.getToken());
        }
    }


    /**
     * PermissionActionHelper sees every result first, then PyzSDK, whatever the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionActionHelper.handleActivityResult(activity, requestCode, resultCode, data);
        PyzSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
