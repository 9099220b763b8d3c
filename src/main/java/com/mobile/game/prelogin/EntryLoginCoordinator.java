/*
 * Runs a channel SDK login before the game launches and puts its result into the launch
 * parameters. prepare creates an adapter by reflection and checks the channel against the
 * package's pyz.sdk.channel metadata. It then starts a ticket and initializes the SDK under a
 * 30-second timeout. When a relogin is needed, it logs out first under a 15-second timeout before
 * calling login. Every SDK callback is reposted to the main thread and handled by onResult, which
 * drops results whose ticket is no longer the current request. A validated login result is saved
 * against the ticket and reported through Completion. prepareLaunch then hands it off into the
 * launch JSON, after which cancel does nothing until launchFailed or destroy.
 */
package com.mobile.game.prelogin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talrivan.legend.commonlib.sdk.LaunchLoginTicket;
import com.dordavia.sdk.IActivityListener;
import com.dordavia.sdk.SDKCode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Coordinates the channel SDK login before launch: init, login, timeouts, cancellation and handoff. */
public final class EntryLoginCoordinator {
    /**
     * Gets one outcome per prepare call: status "success", "failed", "cancelled" or "notRequired",
     * with a message that is empty except on failure.
     */
    public interface Completion {
        void complete(String status, String message);
    }

    /**
     * Maps a channel id to the adapter class loaded by reflection; any id not listed here
     * completes prepare with notRequired.
     */
    private static final Map<String, String> ADAPTERS =
            Collections.singletonMap("wanxin", "com.dordavia.sdk.wanxin.WanxinEntryLoginAdapter");

    private final Activity owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private EntryLoginAdapter adapter;
    /**
     * Non-null while a login is pending, which blocks a second prepare; finish clears it before
     * invoking it, so it fires at most once.
     */
    private Completion waiting;
    /**
     * One slot shared by the init timeout and the logout timeout, so stopTimeout cancels whichever
     * one is scheduled.
     */
    private Runnable timeout;
    /**
     * Ticket of the current attempt; callbacks and timeouts carrying any other ticket are ignored
     * by current().
     */
    private String request;
    private String channel;
    /**
     * Last result saved for the ticket; a later login callback that arrives after success and
     * differs from it invalidates the ticket.
     */
    private String payload;
    /**
     * Ticket of a logout abandoned while still awaited; while it is set, prepare refuses to start.
     */
    private String discardedLogoutAttempt;
    private boolean initConfirmed;
    /**
     * Sticky: it survives failed attempts and is cleared only by a logout success.
     */
    private boolean needsLogout;
    private boolean hasLoginInfo;
    private boolean awaitingLogout;
    private boolean loginRequested;
    /**
     * Snapshot of needsLogout at prepare time; while true, CODE_RELOGIN_SUCCESS counts as a login,
     * and results before login() is requested are ignored.
     */
    private boolean switchingAccount;
    /**
     * Set by prepareLaunch; blocks prepare and cancel until launchFailed clears it.
     */
    private boolean transferred;
    private boolean destroyed;

    public EntryLoginCoordinator(Activity owner) {
        this.owner = owner;
    }

    /**
     * Both checks must pass: the id needs an adapter entry and must equal the package metadata
     * value. A null id is treated as empty, and lookup errors yield false.
     */
    public boolean supports(String value) {
        String id = value == null ? "" : value.trim();
        if (!ADAPTERS.containsKey(id)) return false;
        try {
            Bundle metadata = owner.getPackageManager()
                    .getApplicationInfo(owner.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metadata != null && id.equals(metadata.getString("pyz.sdk.channel"));
        } catch (Exception ignored) {
            return false;
        }
    }

    public void prepare(String value, String initParams, Completion completion) {
        prepare(value, initParams, false, completion);
    }

    public void prepare(String value, String initParams, boolean forceRelogin, Completion completion) {
        // An abandoned logout has not reported yet, so a new attempt is refused until it does or
        // the adapter is disposed.
        if (discardedLogoutAttempt != null) {
            completion.complete("failed", "SDK 正在退出登录，请稍后重试");
            return;
        }
        if (waiting != null || transferred) {
            completion.complete("failed", "正在登录，请勿重复操作");
            return;
        }
        // Tears down any leftover attempt, invalidating its ticket. waiting is null here, so no
        // completion fires.
        cancel();
        String id = value == null ? "" : value.trim();
        // Adapters are reused only within one channel, so a channel change disposes the old one.
        if (channel != null && !channel.equals(id)) disposeAdapter();
        channel = id;
        String adapterName = ADAPTERS.get(id);
        if (adapterName == null) {
            completion.complete("notRequired", "");
            return;
        }
        if (destroyed || owner.isFinishing() || owner.isDestroyed()) {
            completion.complete("cancelled", "");
            return;
        }

        waiting = completion;
        initConfirmed = false;
        // Example: forceRelogin true with hasLoginInfo false leaves needsLogout false, so init
        // success goes straight to login().
        needsLogout = needsLogout || (forceRelogin && hasLoginInfo);
        switchingAccount = needsLogout;
        awaitingLogout = false;
        loginRequested = false;
        // Every callback and timeout of this attempt captures this ticket, and it stops mattering
        // once request changes.
        String ticket = LaunchLoginTicket.begin(channel);
        request = ticket;
        try {
            Bundle metadata = owner.getPackageManager()
                    .getApplicationInfo(owner.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metadata == null || !channel.equals(metadata.getString("pyz.sdk.channel"))) {
                fail("渠道配置与包内 SDK 不一致");
                return;
            }

            // An initialized adapter for the same channel is reused; only a newly created one is
            // driven through onCreate, onStart and onResume below.
            boolean createdAdapter = adapter == null;
            if (createdAdapter) {
                adapter = (EntryLoginAdapter) Class.forName(adapterName).getDeclaredConstructor().newInstance();
            }
            // Fires after 30 seconds unless CODE_INIT_SUCCESS stops it first, and fails only if
            // the ticket is still current.
            timeout = () -> {
                if (current(ticket) && waiting != null) fail("SDK 初始化超时，请重试");
            };
            main.postDelayed(timeout, 30_000L);
            // Reposting to the main handler keeps all state changes on the main thread, each
            // tagged with this attempt's ticket.
            adapter.initialize(owner, initParams, (SDKCode code, String result) ->
                    main.post(() -> onResult(ticket, code, result)));
            IActivityListener lifecycle = adapter.lifecycle();
            if (createdAdapter && lifecycle != null) {
                lifecycle.onCreate(null);
                lifecycle.onStart();
                lifecycle.onResume();
            }
        } catch (Exception | LinkageError error) {
            fail("无法初始化渠道 SDK，请检查安装包");
        }
    }

    /**
     * A ticket counts only while it equals request and neither this coordinator nor the activity
     * is finishing or destroyed.
     */
    private boolean current(String ticket) {
        return !destroyed && ticket != null && ticket.equals(request)
                && !owner.isFinishing() && !owner.isDestroyed();
    }

    /**
     * Routes one SDK result. Init success starts logout or login, and login results are validated
     * and saved. Failures fail or cancel, and an awaited logout success chains into login.
     */
    private void onResult(String ticket, SDKCode code, String result) {
        // Late result of a logout that was abandoned by a failure or cancellation.
        if (!destroyed && ticket != null && ticket.equals(discardedLogoutAttempt)) {
            if (code == SDKCode.CODE_LOGOUT_SUCCESS || code == SDKCode.CODE_LOGOUT_FAIL) {
                discardedLogoutAttempt = null;
                if (code == SDKCode.CODE_LOGOUT_SUCCESS) {
                    hasLoginInfo = false;
                    needsLogout = false;
                }
            }
            return;
        }
        // Stale tickets and any result after handoff are ignored.
        if (!current(ticket) || transferred) return;

        if (code == SDKCode.CODE_INIT_SUCCESS) {
            // Duplicate init-success callbacks would otherwise start login twice.
            if (initConfirmed) return;
            initConfirmed = true;
            stopTimeout();
            // Runs on a later main-thread turn, so the ticket and adapter are checked again: a
            // cancel or failure may have arrived in between.
            main.post(() -> {
                if (!current(ticket) || waiting == null || adapter == null) return;
                // Remembers which call is being made so an exception is reported as a logout or a
                // login failure.
                SDKCode operation = needsLogout
                        ? SDKCode.CODE_LOGOUT_SUCCESS : SDKCode.CODE_LOGIN_SUCCESS;
                try {
                    if (needsLogout) {
                        awaitingLogout = true;
                        // Reuses timeout for the logout wait; CODE_LOGOUT_SUCCESS stops it
                        // before login is called.
                        timeout = () -> {
                            if (current(ticket) && awaitingLogout) {
                                fail("SDK 退出登录超时，请重试");
                            }
                        };
                        main.postDelayed(timeout, 15_000L);
                        adapter.logout();
                    } else {
                        loginRequested = true;
                        adapter.login();
                    }
                } catch (Exception error) {
                    // A logout that threw never started, so no late result will clear it.
                    awaitingLogout = false;
                    failSdkOperation(operation, error);
                }
            });
        } else if (code == SDKCode.CODE_INIT_FAIL) {
            fail("SDK 初始化失败，请重试");
        } else if (code == SDKCode.CODE_LOGIN_SUCCESS
                || (switchingAccount && code == SDKCode.CODE_RELOGIN_SUCCESS)) {
            // During an account switch, a login result that arrives before login() was called is
            // ignored.
            if (switchingAccount && !loginRequested) return;
            try {
                JSONObject body = new JSONObject(result);
                // All eight fields must be strings. Then success must be "1", platformName must
                // equal the channel, and userToken must not be blank; any miss counts as invalid.
                for (String field : new String[] {"success", "userId", "appId", "userName",
                        "userToken", "platformName", "error", "thirddata"}) {
                    if (!(body.opt(field) instanceof String)) throw new JSONException("Invalid login result");
                }
                if (!"1".equals(body.getString("success")) || !channel.equals(body.getString("platformName"))
                        || body.getString("userToken").trim().isEmpty()) {
                    throw new JSONException("Invalid login result");
                }
                hasLoginInfo = true;
                // With no completion pending (after success), a repeated identical result is
                // harmless, but a different one invalidates the ticket.
                if (waiting == null) {
                    if (!result.equals(payload)) LaunchLoginTicket.invalidate(request);
                } else if (!LaunchLoginTicket.save(request, result)) {
                    fail("登录状态已失效，请重新登录");
                } else {
                    payload = result;
                    switchingAccount = false;
                    finish("success", "");
                }
            } catch (JSONException error) {
                fail("SDK 登录结果无效，请重试");
            }
        } else if (code == SDKCode.CODE_LOGIN_FAIL || code == SDKCode.CODE_RELOGIN_FAIL) {
            String error = "";
            try {
                error = new JSONObject(result).optString("error");
            } catch (JSONException ignored) {
            }
            // Only an error of exactly "SDK login cancelled" counts as a user cancel; any other
            // error, or an unparsable result, fails.
            if ("SDK login cancelled".equals(error)) cancel();
            else fail("SDK 登录失败，请重试");
        } else if (code == SDKCode.CODE_LOGOUT_SUCCESS && awaitingLogout && waiting != null) {
            stopTimeout();
            awaitingLogout = false;
            hasLoginInfo = false;
            needsLogout = false;
            loginRequested = true;
            try {
                adapter.login();
            } catch (Exception error) {
                failSdkOperation(SDKCode.CODE_LOGIN_SUCCESS, error);
            }
        } else if (code == SDKCode.CODE_LOGOUT_FAIL && awaitingLogout) {
            awaitingLogout = false;
            fail("SDK 退出登录失败，请重试");
        } else if (code == SDKCode.CODE_LOGOUT_SUCCESS || code == SDKCode.CODE_RELOGIN_SUCCESS) {
            if (code == SDKCode.CODE_LOGOUT_SUCCESS) {
                hasLoginInfo = false;
                needsLogout = false;
            }
            cancel();
        }
    }

    /**
     * Logs the exception, then fails with a message that names the operation and embeds the whole
     * stack trace.
     */
    private void failSdkOperation(SDKCode code, Exception error) {
        String operation = code == SDKCode.CODE_LOGOUT_SUCCESS ? "logout" : "login";
        Log.e("EntryLoginCoordinator", "SDK " + operation + " failed", error);
        String action = code == SDKCode.CODE_LOGOUT_SUCCESS ? "退出登录" : "打开登录";
        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));
        fail("SDK " + action + "失败，请重试。点击确认复制异常堆栈。\n[" + operation + "] " + stack);
    }

    /** Like prepareLaunch, but requires a prepared channel that needs SDK login. */
    public String prepareRequiredLaunch(String payload) throws JSONException {
        if (channel == null || !ADAPTERS.containsKey(channel)) {
            throw new IllegalStateException("No prepared login");
        }
        return prepareLaunch(payload);
    }

    /**
     * Always strips caller-supplied handoff keys. For an SDK channel it adds the handed-off
     * result, ticket and channel and marks the login transferred; other channels just get the JSON
     * back re-serialized.
     */
    public String prepareLaunch(String value) throws JSONException {
        JSONObject params = new JSONObject(value);
        params.remove("launchSdkLoginResult");
        params.remove("launchSdkLoginId");
        params.remove("launchSdkLoginChannel");
        if (channel != null && ADAPTERS.containsKey(channel)) {
            // A null handoff means there is no result to hand over, so the launch is refused.
            String result = LaunchLoginTicket.handoff(request);
            if (result == null) {
                throw new IllegalStateException("登录状态已失效，请重新点击进入游戏");
            }
            params.put("launchSdkLoginResult", result);
            params.put("launchSdkLoginId", request);
            params.put("launchSdkLoginChannel", channel);
            transferred = true;
            payload = null;
        }
        return params.toString();
    }

    /**
     * A null value also cancels, because equals(null) is false.
     */
    public void channelChanged(String value) {
        if (channel != null && !channel.equals(value)) cancel();
    }

    public boolean isLoginPending() {
        return waiting != null;
    }

    public IActivityListener lifecycle() {
        return adapter == null ? null : adapter.lifecycle();
    }

    /** Cancels an unfinished login; does nothing once the login result was handed off. */
    public void cancel() {
        if (transferred) return;
        cancelPending();
    }

    /**
     * Reopens a handed-off login after a failed launch, so cancelPending invalidates the ticket
     * and reports cancelled.
     */
    public void launchFailed() {
        transferred = false;
        cancelPending();
    }

    /**
     * discardPendingLogout must run before request is cleared, because it records request as the
     * abandoned logout's ticket.
     */
    private void cancelPending() {
        stopTimeout();
        discardPendingLogout();
        LaunchLoginTicket.invalidate(request);
        request = null;
        payload = null;
        transferred = false;
        finish("cancelled", "");
        // An adapter whose init succeeded is kept for reuse by the next prepare.
        releaseIncompleteAdapter();
    }

    /**
     * After handoff the ticket is not invalidated; only the timeout, completion and adapter are
     * released.
     */
    public void destroy() {
        destroyed = true;
        if (!transferred) cancel();
        else {
            stopTimeout();
            waiting = null;
            disposeAdapter();
        }
    }

    /**
     * Like cancelPending, but it reports failed with a message and leaves transferred untouched.
     */
    private void fail(String message) {
        discardPendingLogout();
        LaunchLoginTicket.invalidate(request);
        request = null;
        payload = null;
        finish("failed", message);
        releaseIncompleteAdapter();
    }

    private void discardPendingLogout() {
        if (awaitingLogout) {
            discardedLogoutAttempt = request;
            awaitingLogout = false;
        }
    }

    /**
     * waiting is cleared before the call, so a completion that calls prepare again is not refused
     * as a duplicate.
     */
    private void finish(String status, String message) {
        stopTimeout();
        Completion completion = waiting;
        waiting = null;
        if (completion != null) completion.complete(status, message);
    }

    private void stopTimeout() {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
    }

    /**
     * A failed init or a destroyed coordinator drops the adapter, so the next prepare creates and
     * initializes a fresh one.
     */
    private void releaseIncompleteAdapter() {
        if (destroyed || !initConfirmed) disposeAdapter();
    }

    /**
     * Also clears the abandoned-logout ticket, so a disposed adapter's logout no longer blocks
     * prepare.
     */
    private void disposeAdapter() {
        discardedLogoutAttempt = null;
        awaitingLogout = false;
        EntryLoginAdapter current = adapter;
        adapter = null;
        if (current != null) current.dispose();
    }
}
