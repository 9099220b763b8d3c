/*
 * Adapts the Talrivan game SDK (LXGameSDK) to the Fx platform interface. Fx calls for init, login,
 * pay, role reporting, logout and the float widget are forwarded to LXGameSDK, and Talrivan outcomes
 * are translated into Fx result codes. Init hands a shared SdkListener to ThirdGameApplication and
 * waits on its initialization observer, and login is refused until that observer reports success.
 * Login results and logouts arrive later through that SdkListener, not from the login call, and go
 * to the LoginCallback and LogoutCallback kept by the setters. Pay keeps one pending listener,
 * which finishPay clears when it reports.
 */
package com.lanneza.third.fx.lianyun;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.hzwx.fx.sdk.core.entity.FxAuthInfo;
import com.hzwx.fx.sdk.core.entity.FxFeedBackBean;
import com.hzwx.fx.sdk.core.entity.FxInitConfig;
import com.hzwx.fx.sdk.core.entity.FxPayResult;
import com.hzwx.fx.sdk.core.entity.FxResult;
import com.hzwx.fx.sdk.core.entity.FxSdkInfo;
import com.hzwx.fx.sdk.core.entity.FxUserBean;
import com.hzwx.fx.sdk.core.entity.PayParams;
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
import com.hzwx.fx.sdk.core.plugin.AbstractPlatformInterface;
import com.hzwx.fx.sdk.core.utils.AppUtil;
import com.talrivan.sdk.LXGameSDK;
import com.talrivan.sdk.api.Callback;
import com.talrivan.sdk.api.LoginResult;
import com.talrivan.sdk.api.LogoutReason;
import com.talrivan.sdk.api.PayRequest;
import com.talrivan.sdk.api.PayResult;
import com.talrivan.sdk.api.RoleEvent;
import com.talrivan.sdk.api.RoleInfo;
import com.talrivan.sdk.api.RoleReportResult;
import com.talrivan.sdk.api.SdkError;
import com.talrivan.sdk.api.SdkListener;
import com.talrivan.sdk.api.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class ThirdGamePlugins extends AbstractPlatformInterface {

    /**
     * Latest Activity passed in by init, login, pay, initUserInfo, onCreate, onResume or
     * onActivityResult. getSDkInfo and handleLoginSuccess use it as the Context for permission,
     * system-service and metadata lookups.
     */
    private Activity mActivity;
    private InitCallback mInitCallback;
    private LogoutCallback mLogoutCallback;
    /**
     * Set true only by the initialization observer's onSuccess. While it is false, login fails at
     * once without calling LXGameSDK.
     */
    private boolean isInit = false;
    /**
     * Set true by initUserInfo and cleared by handleLogout.
     */
    private boolean isLogin = false;
    /**
     * Created lazily by getSDkInfo. handleLoginSuccess copies its IMEI and OAID into the auth info
     * and uses empty strings while it is still null.
     */
    private FxSdkInfo fxSdkInfo;
    private static final String TAG = "fx-third-talrivan";

    /**
     * Receives every login outcome: success, failure and cancel. While it is null, those outcomes
     * are only logged.
     */
    private LoginCallback mLoginCallback;
    /**
     * Listener for the payment in progress. Each pay call overwrites it, and finishPay takes and
     * clears it, so a listener gets at most one result.
     */
    private PayResultListener mPayResultListener;

    /**
     * Makes handleLogout forward only the first logout after a login. Both login and
     * handleLoginSuccess reset it.
     */
    private boolean logoutNotified = false;

    @Override
    public void initApplication(Application app) {
        Log.w(TAG, "initApplication");
    }

    @Override
    public void showSplashView(Activity activity, FxSplashListener splashListener) {
        Log.w(TAG, "showSplashView: ");
        // No splash is shown here, so the listener is finished at once and the host carries on.
        if (splashListener != null) {
            splashListener.finish();
        }
    }

    @Override
    public void init(Activity activity, FxInitConfig fxInitConfig, InitCallback initCallback) {
        Log.w(TAG, "init");
        mInitCallback = initCallback;
        mActivity = activity;

        // sdkListener is the only path by which login results and logout events reach this
        // instance, so it is handed over before init completion is observed.
        ThirdGameApplication.setSdkListener(sdkListener);
        // On success this marks both the plugin and FxUserBean as initialized and then calls
        // initFinish. On failure it only logs: initCallback is not called and isInit stays false,
        // so later logins fail.
        ThirdGameApplication.observeInitialization(new ThirdGameApplication.InitObserver() {
            @Override
            public void onSuccess() {
                isInit = true;
                FxUserBean.getInstance().setIsInit(true);
                if (mInitCallback != null) {
                    mInitCallback.initFinish();
                }
            }

            @Override
            public void onFailure(String errorDetail) {
                Log.e(TAG, "Talrivan SDK init failed: " + valueOrEmpty(errorDetail));
            }
        });
    }

    public Map<String, String> getPayOrderExtendParams(Activity activity, PayParams payParams) {
        // Order extension parameters come entirely from TalrivanPayParams.orderExtensions.
        return TalrivanPayParams.orderExtensions(payParams);
    }

    @Override
    public void setLoginCallback(LoginCallback loginCallback) {
        Log.w(TAG, "setLoginCallback: ");
        mLoginCallback = loginCallback;
    }

    @Override
    public void setRegisterCallback(RegisterCallback registerCallback) {
        Log.w(TAG, "setRegisterCallback: ");
    }

    @Override
    public void login(Activity activity) {
        Log.w(TAG, "login");
        // The activity is recorded before the guards, so a failed attempt still updates mActivity.
        mActivity = activity;

        // These guard failures are reported synchronously through notifyLoginFailure. Real results
        // come later through sdkListener.
        if (activity == null) {
            notifyLoginFailure("登录 Activity 为空");
            return;
        }
        if (!isInit) {
            notifyLoginFailure("SDK 尚未初始化");
            return;
        }

        // Called with an empty callback only to fill fxSdkInfo (the IMEI) before
        // handleLoginSuccess copies it into the auth info.
        getSDkInfo((success, info, message) -> {
        });

        // Cleared so that a logout after this login is delivered even if an earlier logout was
        // already forwarded.
        logoutNotified = false;
        // LXGameSDK.login returns nothing here, and its outcome arrives in sdkListener. Only an
        // exception thrown while starting it becomes a failure in this method.
        WXGameAppUtils.runInUiThread(() -> {
            try {
                LXGameSDK.login(activity);
            } catch (Exception e) {
                Log.e(TAG, "Talrivan login exception", e);
                notifyLoginFailure("登录失败");
            }
        });
    }

    @Override
    public void initUserInfo(Activity activity, String uid, String accountName, String token) {
        Log.w(TAG, "initUserInfo");
        mActivity = activity;
        isLogin = true;
    }

    @Override
    public void pay(Activity activity, PlatformPayParams payParams, PayResultListener platformPayResultListener) {
        Log.w(TAG, "pay");
        // The listener is stored before validation, so a missing activity or params still reaches
        // it as FAILURE through finishPay.
        mPayResultListener = platformPayResultListener;
        if (activity == null || payParams == null) {
            finishPay(FxPayResult.FAILURE, "支付参数错误");
            return;
        }
        mActivity = activity;

        // The Talrivan request is built from the Fx params on the calling thread, before the call is
        // posted.
        PayRequest payRequest = TalrivanPayParams.payRequest(payParams);
        WXGameAppUtils.runInUiThread(() -> {
            try {
                LXGameSDK.pay(activity, payRequest, new Callback<PayResult>() {
                    @Override
                    public void onSuccess(PayResult result) {
                        // Any onSuccess counts as SUCCESS. result.getStatus() is logged but does
                        // not change the outcome.
                        WXGameAppUtils.runInUiThread(() -> {
                            Log.i(TAG, "Talrivan pay result: " + (result == null ? "" : valueOrEmpty(result.getStatus())));
                            finishPay(FxPayResult.SUCCESS, "支付结果已返回");
                        });
                    }

                    @Override
                    public void onFailure(SdkError e) {
                        // The error code decides the outcome: CANCELLED maps to CANCEL,
                        // PAYMENT_PENDING to NONE, and any other code or a null error to FAILURE.
                        WXGameAppUtils.runInUiThread(() -> {
                            if (e != null && e.getCode() == SdkError.Code.CANCELLED) {
                                finishPay(FxPayResult.CANCEL, "支付取消");
                            } else if (e != null && e.getCode() == SdkError.Code.PAYMENT_PENDING) {
                                finishPay(FxPayResult.NONE, "支付结果待确认");
                            } else {
                                Log.e(TAG, "Talrivan pay failed: " + errorMessage(e));
                                finishPay(FxPayResult.FAILURE, "支付失败");
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // A launch exception is also reported as FAILURE. Because finishPay clears the
                // listener, any later Talrivan callback for the same payment finds no listener and
                // reports nothing.
                Log.e(TAG, "Talrivan pay exception", e);
                finishPay(FxPayResult.FAILURE, "支付失败");
            }
        });
    }

    @Override
    public void reportGameBehaviorEvent(Map<String, Object> extData) {
    }

    @Override
    public void reportedData(Report report, RoleMessage roleMessage) {
        // Only three report kinds map to a RoleEvent. Other kinds, or a null roleMessage, are
        // dropped without a log.
        RoleEvent event = roleEvent(report);
        if (event == null || roleMessage == null) {
            return;
        }
        // All four strings must be non-empty and the level at least 1. For example, a level of 0
        // or null skips the report and only logs it.
        if (TextUtils.isEmpty(roleMessage.getRoleId())
                || TextUtils.isEmpty(roleMessage.getRoleName())
                || TextUtils.isEmpty(roleMessage.getServerId())
                || TextUtils.isEmpty(roleMessage.getServerName())
                || roleMessage.getLevel() == null
                || roleMessage.getLevel() < 1) {
            Log.e(TAG, "Role report skipped because required fields are missing");
            return;
        }
        RoleInfo roleInfo = new RoleInfo(
                roleMessage.getRoleId(),
                roleMessage.getRoleName(),
                roleMessage.getServerId(),
                roleMessage.getServerName(),
                roleMessage.getLevel()
        );
        // The outcome is only logged, and no Fx caller is told whether the report succeeded.
        WXGameAppUtils.runInUiThread(() -> LXGameSDK.reportRole(event, roleInfo, new Callback<RoleReportResult>() {
            @Override
            public void onSuccess(RoleReportResult result) {
                Log.i(TAG, "Talrivan role report success: " + event);
            }

            @Override
            public void onFailure(SdkError e) {
                Log.e(TAG, "Talrivan role report failed: " + event + ", " + errorMessage(e));
            }
        }));
    }

    @Override
    public void exitApp(Activity activity) {
        Log.w(TAG, "exitApp: ");
    }

    @Override
    public void setLogoutCallback(LogoutCallback logoutCallback) {
        // The parent class gets the callback too. The local copy is the one handleLogout calls.
        super.setLogoutCallback(logoutCallback);
        Log.w(TAG, "setLogoutCallback: ");
        mLogoutCallback = logoutCallback;
    }

    @Override
    public void logout(boolean isResetLogin) {
        Log.w(TAG, "logout");
        // The Fx logout callback is not called here. It runs only when Talrivan raises onLogout
        // through sdkListener and handleLogout forwards it.
        WXGameAppUtils.runInUiThread(() -> LXGameSDK.logout(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "Talrivan logout request succeeded");
            }

            @Override
            public void onFailure(SdkError e) {
                Log.e(TAG, "Talrivan logout failed: " + errorMessage(e));
            }
        }));
    }

    @Override
    public void switchingAccount(Activity activity) {
        Log.w(TAG, "switchingAccount: ");
        super.switchingAccount(activity);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.w(TAG, "onCreate: ");
        mActivity = activity;
        super.onCreate(activity, savedInstanceState);
    }

    @Override
    public void onStart(Activity activity) {
        Log.w(TAG, "onStart: ");
        super.onStart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        Log.w(TAG, "onResume: ");
        mActivity = activity;
        // Each resumed activity is attached to LXGameSDK, and mActivity is updated to the same
        // activity.
        LXGameSDK.attachActivity(activity);
        super.onResume(activity);
    }

    @Override
    public void onShowFloatWidget(Activity activity) {
        if (activity == null) {
            return;
        }
        // A null activity skips the call. The show result is only logged.
        LXGameSDK.showFloat(activity, logOnlyCallback("showFloat"));
    }

    @Override
    public void onCloseFloatWidget() {
        LXGameSDK.hideFloat();
    }

    @Override
    public void onPause(Activity activity) {
        Log.w(TAG, "onPause: ");
        super.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Log.w(TAG, "onStop: ");
        super.onStop(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        Log.w(TAG, "onRestart: ");
        super.onRestart(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Log.w(TAG, "onNewIntent: ");
        super.onNewIntent(activity, intent);
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        Log.w(TAG, "onConfigurationChanged: ");
        super.onConfigurationChanged(activity, newConfig);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        Log.w(TAG, "onWindowFocusChanged: ");
        super.onWindowFocusChanged(activity, hasFocus);
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.w(TAG, "onDestroy: ");
        super.onDestroy(activity);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.w(TAG, "onRequestPermissionsResult: ");
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.w(TAG, "onActivityResult: ");
        mActivity = activity;
        super.onActivityResult(activity, requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        Log.w(TAG, "onSaveInstanceState: ");
        super.onSaveInstanceState(activity, outState);
    }

    @Override
    public void getSDkInfo(SdkInfoCallback sdkInfoCallback) {
        // The parent runs first, and then the IMEI field of the shared fxSdkInfo is filled in.
        super.getSDkInfo(sdkInfoCallback);
        Log.w(TAG, "getSDkInfo: ");
        if (fxSdkInfo == null) {
            fxSdkInfo = new FxSdkInfo();
        }
        // The IMEI is read only below Android Q and only when READ_PHONE_STATE is granted;
        // otherwise it is set to an empty string. This step needs mActivity to be set, as init or
        // login do.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            fxSdkInfo.setImei(imei);
        } else {
            fxSdkInfo.setImei("");
        }
        if (sdkInfoCallback != null) {
            // The callback always reports success, together with the same fxSdkInfo instance.
            sdkInfoCallback.loadMsg(true, fxSdkInfo, "");
        }
    }

    @Override
    public void setGameMenuShowCallback(String id, CallbackStatusListener<HashMap<String, Object>> gameMenuShowCallback) {
        Log.w(TAG, "setGameMenuShowCallback: ");
    }

    @Override
    public void submitFeedback(FxFeedBackBean feedBackBean, CallbackStatusListener<String> feedbackCallback) {
        Log.w(TAG, "submitFeedback: ");
    }

    /**
     * Like setGameMenuShowCallback and submitFeedback, this and the next two methods only log and
     * never call their callbacks.
     */
    public void setGameIconShowCallback(String id, CallbackStatusListener<HashMap<String, Object>> gameIconShowCallback) {
        Log.w(TAG, "setGameIconShowCallback: ");
    }

    public void dataReport(String eventId, String runId, HashMap<String, Object> params, CallbackStatusListener<String> dataReportCallback) {
        Log.w(TAG, "dataReport: ");
    }

    public void openLink(String url, HashMap<String, Object> params, CallbackStatusListener<String> openLinkCallback) {
        Log.w(TAG, "openLink: ");
    }

    @Override
    public void onBackPressed(Activity activity) {
        Log.w(TAG, "onBackPressed: ");
        super.onBackPressed(activity);
    }

    private void handleLoginSuccess(LoginResult loginResult) {
        // A null result, null user info or empty token is treated as a failed login, even though
        // Talrivan reported success.
        if (loginResult == null || loginResult.getUserInfo() == null || TextUtils.isEmpty(loginResult.getToken())) {
            notifyLoginFailure("登录结果无效");
            return;
        }

        UserInfo userInfo = loginResult.getUserInfo();
        // The auth info takes the token, user id and account in that order, and a null id or
        // account becomes an empty string.
        FxAuthInfo fxAuthInfo = new FxAuthInfo(
                loginResult.getToken(),
                valueOrEmpty(userInfo.getUserId()),
                valueOrEmpty(userInfo.getAccount())
        );
        // Each value is read with AppUtil.getMetaData with an empty default. WX_FX_GAME_ID fills
        // both extInfo and gameId.
        fxAuthInfo.setAppKey(AppUtil.getMetaData(mActivity, "YW_APPKEY", ""));
        fxAuthInfo.setExtInfo(AppUtil.getMetaData(mActivity, "WX_FX_GAME_ID", ""));
        fxAuthInfo.setChannel(AppUtil.getMetaData(mActivity, "WX_FX_CHANNEL_ID", ""));
        fxAuthInfo.setGameId(AppUtil.getMetaData(mActivity, "WX_FX_GAME_ID", ""));
        fxAuthInfo.setGameSecret(AppUtil.getMetaData(mActivity, "WX_FX_GAME_SECRET", ""));
        fxAuthInfo.setImei(fxSdkInfo == null ? "" : valueOrEmpty(fxSdkInfo.getImei()));
        fxAuthInfo.setOaid(fxSdkInfo == null ? "" : valueOrEmpty(fxSdkInfo.getOaid()));
        // Reset so that the next logout event for this session is forwarded.
        logoutNotified = false;
        Log.i(TAG, "Talrivan login success");
        if (mLoginCallback != null) {
            mLoginCallback.loginResult(FxResult.SUCCESS, fxAuthInfo, "登录成功", false);
        }
    }

    private void notifyLoginFailure(String message) {
        // A null message becomes an empty string both in the log and in the callback.
        Log.e(TAG, "Talrivan login failed: " + valueOrEmpty(message));
        if (mLoginCallback != null) {
            mLoginCallback.loginResult(FxResult.FAILURE, null, valueOrEmpty(message), false);
        }
    }

    private void handleLogout(LogoutReason reason) {
        // Repeated logout events are ignored until login or handleLoginSuccess clears the flag.
        if (logoutNotified) {
            return;
        }
        logoutNotified = true;
        isLogin = false;
        Log.i(TAG, "Talrivan logout: " + reason);
        if (mLogoutCallback != null) {
            mLogoutCallback.logout();
        }
    }

    // Clear the listener before invoking it so a payment is reported only once.
    private void finishPay(FxPayResult result, String message) {
        PayResultListener listener = mPayResultListener;
        mPayResultListener = null;
        if (listener != null) {
            listener.finish(result, message);
        }
    }

    /**
     * Each callback is re-posted through WXGameAppUtils.runInUiThread before any Fx callback or
     * shared state is touched.
     */
    private final SdkListener sdkListener = new SdkListener() {
        @Override
        public void onLoginSuccess(LoginResult loginResult) {
            WXGameAppUtils.runInUiThread(() -> handleLoginSuccess(loginResult));
        }

        @Override
        public void onLoginFailure(SdkError error) {
            WXGameAppUtils.runInUiThread(() -> notifyLoginFailure(errorMessage(error)));
        }

        @Override
        public void onLoginCancelled() {
            WXGameAppUtils.runInUiThread(() -> {
                Log.i(TAG, "Talrivan login cancelled");
                if (mLoginCallback != null) {
                    mLoginCallback.loginResult(FxResult.CANCEL, null, "登录取消", false);
                }
            });
        }

        @Override
        public void onLogout(LogoutReason reason) {
            WXGameAppUtils.runInUiThread(() -> handleLogout(reason));
        }
    };

    /**
     * Maps Fx report kinds to Talrivan role events: for example, UPGRADE_LEVEL becomes LEVEL_UP.
     * Every other kind gives null, which reportedData treats as "skip".
     */
    private static RoleEvent roleEvent(Report report) {
        if (report == Report.CREATE_ROLE) {
            return RoleEvent.CREATE_ROLE;
        }
        if (report == Report.ENTER_GAME) {
            return RoleEvent.ENTER_GAME;
        }
        if (report == Report.UPGRADE_LEVEL) {
            return RoleEvent.LEVEL_UP;
        }
        return null;
    }

    /**
     * Builds a callback that only logs. The operation name is used in the success and failure log
     * lines.
     */
    private static Callback<Void> logOnlyCallback(String operation) {
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "Talrivan " + operation + " success");
            }

            @Override
            public void onFailure(SdkError e) {
                Log.e(TAG, "Talrivan " + operation + " failed: " + errorMessage(e));
            }
        };
    }

    private static String errorMessage(SdkError e) {
        // Joins the code and message with ": ". For example, a message of "timeout" gives "<code>:
        // timeout", and a null error gives "unknown error".
        return e == null ? "unknown error" : e.getCode() + ": " + e.getMessage();
    }

    /**
     * Looks up the label resource of this app's own package. Any exception is printed and null is
     * returned.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String valueOrEmpty(String value) {
        // Turns null into an empty string so that logs and Fx callbacks never receive null text.
        return value == null ? "" : value;
    }

}
