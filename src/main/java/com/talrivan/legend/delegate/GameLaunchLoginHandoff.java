/*
 * Wraps a GameLaunchLogin for one Activity. initialize parses the launch login JSON and starts a
 * 30-second timer that reports initialization as failed. handleEvent feeds SDK init, logout and
 * login codes into the wrapped object. request routes the game's login calls through it. clear
 * cancels the timer and forgets all state, and initialize calls it first, so a new launch replaces
 * the previous one.
 */
package com.talrivan.legend.delegate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dordavia.sdk.PyzSDK;
import com.dordavia.sdk.SDKCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main-thread lifecycle for the SDK entry login captured at launch. It is disposable and
 * may be cleared concurrently with the SDK callback that creates it.
 */
public final class GameLaunchLoginHandoff {

    private final Handler entryMain = new Handler(Looper.getMainLooper());
    private volatile GameLaunchLogin launchLogin;
    private Runnable launchInitTimeout;
    private String launchChannel;
    private Activity owner;

    public void initialize(Activity activity, String loginParamsJson) {
        clear();
        owner = activity;
        if (loginParamsJson == null) return;
        try {
            // JSON without platformName throws here, before launchLogin is set. The launch is then
            // ignored, and request runs logins directly.
            launchChannel = new JSONObject(loginParamsJson).getString("platformName");
            launchLogin = new GameLaunchLogin(loginParamsJson, launchLoginFailure());
            GameLaunchLogin current = launchLogin;
            // Treat initialization as failed if the SDK has not reported it in time
            launchInitTimeout = () -> {
                // The identity check makes a timer left over from a replaced or cleared launch do
                // nothing.
                if (launchLogin == current) current.initialized(false);
            };
            entryMain.postDelayed(launchInitTimeout, 30000L);
        } catch (JSONException ignored) {}
    }

    /** @return whether an early entry-login event has been consumed. */
    public boolean handleEvent(SDKCode code, String loginParamsJson) {
        GameLaunchLogin current = launchLogin;
        if (current == null) return false;
        if (code == SDKCode.CODE_INIT_SUCCESS || code == SDKCode.CODE_INIT_FAIL) {
            if (launchInitTimeout != null) entryMain.removeCallbacks(launchInitTimeout);
            // Initialization counts as successful only if the SDK reported success and its PLAT
            // parameter equals the launch platformName. A mismatch yields the failure JSON.
            // The channel is read once: clear may null the field meanwhile on the main thread.
            String channel = launchChannel;
            boolean channelReady = channel != null && channel.equals(
                    PyzSDK.getInstance().getSDKParams().getString("PLAT"));
            current.initialized(code == SDKCode.CODE_INIT_SUCCESS && channelReady);
            return false;
        }
        // Logout or relogin drops the held launch result, so the next request runs the real login.
        if (code == SDKCode.CODE_LOGOUT_SUCCESS
                || code == SDKCode.CODE_RELOGIN_SUCCESS
                || code == SDKCode.CODE_RELOGIN_FAIL) {
            current.invalidate();
            return false;
        }
        // The event is passed on once a real login has started, or for any code other than login
        // success or login failure.
        if (!current.suppressBootstrapLogin()
                || (code != SDKCode.CODE_LOGIN_SUCCESS && code != SDKCode.CODE_LOGIN_FAIL)) {
            return false;
        }
        // A login callback whose params differ from the held JSON drops the held result; a
        // matching callback keeps it for delivery.
        if (!current.isPending(loginParamsJson)) current.invalidate();
        return true;
    }

    /** Runs the login at once when no launch login is held, otherwise defers it on the main thread for the same Activity. */
    public void request(GameLaunchLogin.Result result, Runnable normalLogin) {
        GameLaunchLogin current = launchLogin;
        if (current == null) {
            normalLogin.run();
            return;
        }
        Activity activity = owner;
        // By the time the posted code runs, the Activity may have been replaced, finished or
        // destroyed; in those cases the request is silently dropped.
        entryMain.post(() -> {
            if (owner != activity || activity == null
                    || activity.isFinishing() || activity.isDestroyed()) return;
            GameLaunchLogin live = launchLogin;
            if (live != null) live.request(result, normalLogin);
            else normalLogin.run();
        });
    }

    public void clear() {
        if (launchInitTimeout != null) entryMain.removeCallbacks(launchInitTimeout);
        launchInitTimeout = null;
        launchLogin = null;
        launchChannel = null;
        owner = null;
    }

    private String launchLoginFailure() {
        try {
            return new JSONObject()
                    .put("success", "0").put("userId", "").put("appId", "").put("userName", "")
                    .put("userToken", "").put("platformName", launchChannel)
                    .put("error", "SDK 初始化失败，请重新进入游戏")
                    .put("thirddata", "").toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
