/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.plugin.AbstractPlatformInterface, the
 * base of a channel plug-in that the aggregator (WXinSDK here) drives. The plug-in overrides the
 * abstract members; the concrete ones are those it calls super on. The base does nothing on the
 * lifecycle, and switchingAccount does the switch: it logs the account out and, once that logout is
 * reported (or at once when there was no account to log out), logs in again.
 */
package com.hzwx.fx.sdk.core.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.hzwx.fx.sdk.core.entity.FxFeedBackBean;
import com.hzwx.fx.sdk.core.entity.FxInitConfig;
import com.hzwx.fx.sdk.core.entity.PlatformPayParams;
import com.hzwx.fx.sdk.core.entity.Report;
import com.hzwx.fx.sdk.core.entity.RoleMessage;
import com.hzwx.fx.sdk.core.listener.CallbackStatusListener;
import com.hzwx.fx.sdk.core.listener.FxSplashListener;
import com.hzwx.fx.sdk.core.listener.InitCallback;
import com.hzwx.fx.sdk.core.listener.LoginCallback;
import com.hzwx.fx.sdk.core.listener.LogoutCallback;
import com.hzwx.fx.sdk.core.listener.PayResultListener;
import com.hzwx.fx.sdk.core.listener.RegisterCallback;
import com.hzwx.fx.sdk.core.listener.SdkInfoCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPlatformInterface {
    /** The activity to log in on once the logout of a running switch is reported. */
    private Activity switchingTo;

    public abstract void initApplication(Application app);

    public abstract void showSplashView(Activity activity, FxSplashListener listener);

    public abstract void init(Activity activity, FxInitConfig config, InitCallback callback);

    public abstract void setLoginCallback(LoginCallback callback);

    public abstract void setRegisterCallback(RegisterCallback callback);

    public abstract void login(Activity activity);

    public abstract void initUserInfo(Activity activity, String uid, String accountName, String token);

    public abstract void logout(boolean isResetLogin);

    public abstract void exitApp(Activity activity);

    public abstract void pay(Activity activity, PlatformPayParams params, PayResultListener listener);

    public abstract void reportGameBehaviorEvent(Map<String, Object> extData);

    public abstract void reportedData(Report report, RoleMessage roleMessage);

    public abstract void setGameMenuShowCallback(String id, CallbackStatusListener<HashMap<String, Object>> callback);

    public abstract void submitFeedback(FxFeedBackBean feedback, CallbackStatusListener<String> callback);

    public abstract void onShowFloatWidget(Activity activity);

    public abstract void onCloseFloatWidget();

    /** The plug-in keeps the callback itself; the aggregator learns of logouts through it. */
    public void setLogoutCallback(LogoutCallback callback) {
    }

    public void switchingAccount(Activity activity) {
        switchingTo = activity;
        logout(true);
        // A logout with no account reports nothing. The plug-in's logout is queued on the main
        // looper before this, so when this runs with the switch still open, none came.
        new Handler(Looper.getMainLooper()).post(this::switched);
    }

    /**
     * The aggregator calls this for each logout the plug-in reports. It returns true when the
     * logout ended a switch, which then logs in again; false for a plain logout.
     */
    public boolean switched() {
        Activity next = switchingTo;
        switchingTo = null;
        if (next == null) {
            return false;
        }
        login(next);
        return true;
    }

    public void getSDkInfo(SdkInfoCallback callback) {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void onBackPressed(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
