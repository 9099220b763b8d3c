/*
 * Connects the game-facing PyzSDK layer to the WXinSDK vendor SDK through a single singleton that
 * runs on the main thread. initSDK binds one Activity and registers account, logout and init
 * callbacks. login or switchAccount yield a login result, initSDKUserInfo marks the account
 * verified, and only after that are payments and role reports accepted. Every outcome goes out
 * through result to PyzSDK.onResult. Vendor callbacks reach the main thread through dispatch and
 * are dropped unless the bound Activity and the generation captured when they were registered
 * still match. Public entry points must run on the main thread in the order init, login, verify,
 * then pay or report.
 */
package com.dordavia.sdk.wanxin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lingwan.baselibrary.interfaces.LWCallBackListener;
import com.lingwan.lssuedsdk.bean.params.GameRoleParams;
import com.lingwan.lssuedsdk.bean.params.PayParams;
import com.talrivan.legend.commonlib.utils.DeviceUtil;
import com.dordavia.sdk.LoginResult;
import com.dordavia.sdk.PayParam;
import com.dordavia.sdk.PyzSDK;
import com.dordavia.sdk.SDKCode;
import com.dordavia.sdk.UserParam;
import com.wx.fx.core.WXinSDK;
import com.wx.fx.core.interfaces.CallBackListener;
import com.wx.fx.core.interfaces.LogoutCallback;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDKMain {
    private static final String TAG = "WanxinSDK";
    private static final SDKMain INSTANCE = new SDKMain();

    /**
     * Bound to the main looper, so work posted by dispatch from any callback thread runs on the
     * same thread as the public methods, and the unsynchronized fields below need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the init, account and verification state. Every method here asks it whether a step may
     * proceed instead of keeping its own flags.
     */
    private final SessionGate gate = new SessionGate();

    private Activity activity;
    /**
     * Incremented by every successful initSDK and by destroy. Callbacks capture its value, and
     * owns rejects them once it has moved on, even for the same Activity.
     */
    private long activityGeneration;
    /**
     * The parsed initUserInfo JSON from the last accepted verification. Its access_token is copied
     * into payments and must match in pay. clearAccount nulls it.
     */
    private JSONObject verifiedContent;
    /**
     * An account success that arrived before init succeeded. It is replayed once init succeeds,
     * and a later early success replaces an earlier one.
     */
    private Object pendingAccount;
    /**
     * A sceneId 3 role update received before verification. initSDKUserInfo replays it after
     * verification, and only the latest one is kept.
     */
    private UserParam pendingServerPage;
    /**
     * Set only by switchAccount, so a pending login result or failure is reported with the RELOGIN
     * codes. It is reset by login, logout and the first forwarded account.
     */
    private boolean switchingAccount;
    /**
     * Volatile so getSDKInfo can be read from any thread. It stays empty until the vendor info
     * arrives after init and is cleared on re-init and destroy.
     */
    private volatile String sdkInfo = "";
    /**
     * elapsedRealtime of the last accepted type 5 report. A value of -1 disables the one-second
     * spacing check.
     */
    private long lastRoleUpgradeTime = -1L;

    private SDKMain() {
    }

    public static SDKMain getInstance() {
        return INSTANCE;
    }

    /**
     * Rejects a missing, finishing or destroyed Activity. A repeat call with the same Activity
     * after success reports success again without re-registering. Otherwise it resets all
     * per-session state, bumps the generation, and registers listeners that capture both launched
     * and openGeneration.
     */
    public void initSDK(Activity launched) {
        requireMainThread();
        log("initSDK", "begin");
        if (launched == null || launched.isFinishing() || launched.isDestroyed()) {
            result(SDKCode.CODE_INIT_FAIL, "Activity unavailable");
            return;
        }
        if (activity == launched) {
            if (gate.isInitialized()) {
                result(SDKCode.CODE_INIT_SUCCESS, "");
                return;
            }
            // Same Activity with the gate's current generation still reported as current: the call
            // returns without emitting any result.
            if (gate.current(gate.generation())) {
                return;
            }
        }
        // All required manifest meta-data must be present before any state is touched, so a failed
        // check leaves the previous binding intact.
        if (!hasConfiguration(launched)) {
            result(SDKCode.CODE_INIT_FAIL, "Wanxin manifest credentials are not configured");
            return;
        }

        activity = launched;
        pendingServerPage = null;
        sdkInfo = "";
        switchingAccount = false;
        lastRoleUpgradeTime = -1L;
        long openGeneration = ++activityGeneration;
        gate.begin();
        verifiedContent = null;
        pendingAccount = null;
        PyzSDK.getInstance().setActivityListener(new SDKActivityListener(launched));

        WXinSDK forwarder = WXinSDK.getInstance();
        forwarder.setAccountCallBackLister(launched, new CallBackListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                log("account.onSuccess", data);
                // Account success can fire before init completes. Forwarding it then would report
                // a login before init success, so it is parked in pendingAccount.
                dispatch(() -> {
                    if (!owns(launched, openGeneration)) {
                        return;
                    }
                    if (!gate.isInitialized()) {
                        // 避免把 SDK 的账号回调误解释为成功初始化。
                        pendingAccount = data;
                        return;
                    }
                    forwardAccount(data);
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                log("account.onFailure code=" + code, msg);
                // Only vendor codes 103 and 107 clear the account and report a login (or relogin)
                // failure. All other account failures are only logged.
                if (code != 103 && code != 107) {
                    return;
                }
                dispatch(() -> {
                    if (!owns(launched, openGeneration)) {
                        return;
                    }
                    clearAccount();
                    result(loginFailureCode(), "SDK login cancelled");
                });
            }
        });
        forwarder.setLogoutCallback(() -> dispatch(() -> {
            if (!owns(launched, openGeneration)) {
                return;
            }
            clearAccount();
            result(SDKCode.CODE_LOGOUT_SUCCESS, "");
        }));
        // completed makes the first of onSuccess or onFailure final, so a duplicate or
        // contradictory later callback is ignored.
        forwarder.init(launched, new CallBackListener<Object>() {
            private boolean completed;

            @Override
            public void onSuccess(Object data) {
                log("init.onSuccess", data);
                dispatch(() -> {
                    // gate.initialize must accept the current generation. If it refuses, nothing
                    // is reported and the init callback stays open for a later attempt.
                    if (completed || !owns(launched, openGeneration)
                            || !gate.initialize(gate.generation())) {
                        return;
                    }
                    completed = true;
                    // The info request is sent before the success result and the queued account
                    // replay, so the order seen by PyzSDK is init success, then login.
                    requestSDKInfo(launched, openGeneration);
                    result(SDKCode.CODE_INIT_SUCCESS, "");
                    Object queuedAccount = pendingAccount;
                    pendingAccount = null;
                    if (queuedAccount != null) {
                        forwardAccount(queuedAccount);
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                log("init.onFailure code=" + code, msg);
                dispatch(() -> {
                    if (completed || !owns(launched, openGeneration)) {
                        return;
                    }
                    completed = true;
                    // Failure tears the gate down and clears all session data, but keeps the
                    // Activity bound, so a retry with the same Activity runs the full init again.
                    gate.destroy();
                    pendingServerPage = null;
                    verifiedContent = null;
                    pendingAccount = null;
                    result(SDKCode.CODE_INIT_FAIL, "SDK initialization failed");
                });
            }
        });
    }

    public String getSDKInfo() {
        return sdkInfo;
    }

    /**
     * The result is applied only while the same Activity and generation are still bound and init
     * is still in effect. A late answer after re-init or destroy is therefore dropped.
     */
    private void requestSDKInfo(Activity launched, long openGeneration) {
        WXinSDK.getInstance().getSDKInfo(launched, new LWCallBackListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                log("getSDKInfo.onSuccess", data);
                dispatch(() -> {
                    if (!owns(launched, openGeneration) || !gate.isInitialized()) {
                        return;
                    }
                    try {
                        // Accepts either a JSONObject or any value whose string form parses as
                        // JSON. A parse failure leaves sdkInfo unchanged.
                        JSONObject source = data instanceof JSONObject
                                ? (JSONObject) data : new JSONObject(String.valueOf(data));
                        sdkInfo = source.toString();
                        String oaid = source.optString("oaid").trim();
                        // A blank oaid, or the literal text null in any case, is never pushed to
                        // DeviceUtil.
                        if (!empty(oaid) && !"null".equalsIgnoreCase(oaid)) {
                            DeviceUtil.setOaid(oaid);
                        }
                    } catch (JSONException ignored) {
                        // 解析失败不影响已完成的初始化。
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                log("getSDKInfo.onFailure code=" + code, msg);
            }
        });
    }

    /**
     * Clears any earlier verification first, so the new account must go through initSDKUserInfo
     * again before it can pay. For example, after switchAccount a valid payload yields
     * CODE_RELOGIN_SUCCESS, and the next plain login yields CODE_LOGIN_SUCCESS.
     */
    private void forwardAccount(Object data) {
        clearAccount();
        try {
            String login = SDKLogin.fromAccount(data);
            SDKCode code = switchingAccount ? SDKCode.CODE_RELOGIN_SUCCESS : SDKCode.CODE_LOGIN_SUCCESS;
            switchingAccount = false;
            result(code, login);
        } catch (JSONException | IllegalArgumentException e) {
            log("account.parseException", Log.getStackTraceString(e));
            result(loginFailureCode(), "SDK login authorization code is missing or invalid");
        }
    }

    /**
     * Needs init but not verification. The result arrives later through the account callback
     * registered in initSDK, not from this call.
     */
    public void login() {
        requireMainThread();
        log("login", "begin");
        switchingAccount = false;
        if (!ready(SDKCode.CODE_LOGIN_FAIL, false)) {
            return;
        }
        clearAccount();
        WXinSDK.getInstance().login(activity, null);
    }

    // access_token 验证完成后调用，把同一份 initUserInfo 数据注入 SDK。
    public void initSDKUserInfo(String initUserInfo) {
        requireMainThread();
        log("initSDKUserInfo.input", initUserInfo);
        if (!ready(SDKCode.CODE_FAIL, false)) {
            return;
        }
        try {
            JSONObject content = new JSONObject(initUserInfo);
            Object accessToken = content.opt("access_token");
            if (!(accessToken instanceof String) || ((String) accessToken).trim().isEmpty()) {
                result(SDKCode.CODE_FAIL, "Verified user content is missing access_token");
                return;
            }
            if (gate.isVerified() && verifiedContent != null
                    && verifiedContent.toString().equals(content.toString())) {
                return;
            }

            // The generation is captured before the vendor call. gate.verify must accept it
            // afterwards, or the content is not stored and any cached server page stays pending.
            long verifyGeneration = gate.generation();
            log("initUserInfo.call", initUserInfo);
            WXinSDK.getInstance().initUserInfo(activity, initUserInfo);
            log("initUserInfo.return", "completed");
            if (!gate.verify(verifyGeneration)) {
                return;
            }
            verifiedContent = content;
            // Replays the role update that updateRole cached while verification was missing. The
            // cache is cleared first, so the replay cannot loop back into the cache.
            UserParam pendingRole = pendingServerPage;
            if (pendingRole != null) {
                pendingServerPage = null;
                updateRole(pendingRole);
            }
        } catch (Exception e) {
            log("initUserInfo.exception", Log.getStackTraceString(e));
            result(SDKCode.CODE_FAIL, "Unable to initialize verified SDK user info");
        }
    }

    /**
     * Like login, it reports nothing directly. The flag set here makes the later account callback
     * report RELOGIN codes.
     */
    public void switchAccount() {
        requireMainThread();
        log("switchAccount", "begin");
        if (!ready(SDKCode.CODE_RELOGIN_FAIL, false)) {
            return;
        }
        clearAccount();
        switchingAccount = true;
        WXinSDK.getInstance().switchAccount(activity);
    }

    /**
     * The success result is emitted by the logout callback registered in initSDK, not here.
     */
    public void logout() {
        requireMainThread();
        log("logout", "begin");
        switchingAccount = false;
        if (!ready(SDKCode.CODE_LOGOUT_FAIL, false)) {
            return;
        }
        // 登出结束旧账号；清除验证内容，避免被下一次登录继承。
        clearAccount();
        WXinSDK.getInstance().logout(activity);
    }

    /**
     * Only checks readiness. Any exit result is left to the vendor SDK.
     */
    public void exit() {
        requireMainThread();
        log("exit", "begin");
        if (!ready(SDKCode.CODE_EXIT_FAIL, false)) {
            return;
        }
        WXinSDK.getInstance().exit(activity);
    }

    /**
     * Requires a verified account before converting. An overflow in the cent conversion is
     * reported as CODE_PAY_FAIL, with the stack trace as the result data.
     */
    public void pay(PayParam parameter) {
        requireMainThread();
        log("pay.input", parameter);
        if (!ready(SDKCode.CODE_PAY_FAIL, true)) {
            return;
        }
        if (parameter == null) {
            result(SDKCode.CODE_PAY_FAIL, "PayParam data is missing");
            return;
        }
        try {
            pay(getPayData(parameter));
        } catch (IllegalArgumentException | ArithmeticException e) {
            log("pay.validation.exception", Log.getStackTraceString(e));
            result(SDKCode.CODE_PAY_FAIL, Log.getStackTraceString(e));
        }
    }

    /**
     * Builds vendor PayParams from the game's PayParam. A blank payNotifyUrl falls back to the
     * WanxinPayNotifyUrl SDK parameter. For example, money 6 becomes 600 cents, and money near
     * Integer.MAX_VALUE throws ArithmeticException instead of wrapping.
     */
    private PayParams getPayData(PayParam parameter) {
        String notifyUrl = empty(parameter.payNotifyUrl)
                ? PyzSDK.getInstance().getSDKParams().getString("WanxinPayNotifyUrl")
                : parameter.payNotifyUrl;
        PayParams output = new PayParams();
        output.setAccessToken(verifiedContent.optString("access_token"));
        output.setGorder(parameter.orderNo);
        output.setProductId(parameter.productId);
        output.setProductName(parameter.productName);
        output.setProductDesc(parameter.productDesc);
        output.setProductNumber(String.valueOf(parameter.count));
        // 金额乘以 100 换算为分，rate 固定为 100。
        output.setMoney(Math.multiplyExact(parameter.money, 100));
        output.setRate(100);
        output.setNotifyUrl(notifyUrl);
        output.setServerID(parameter.serverId);
        output.setServerName(parameter.serverName);
        output.setRoleID(parameter.roleId);
        output.setRoleName(parameter.roleName);
        output.setRoleLevel(String.valueOf(parameter.roleLevel));
        output.setRoleVipLevel(String.valueOf(parameter.roleVip));
        output.setExtension(parameter.customParam);
        return output;
    }

    /**
     * Also callable directly with vendor params. It rejects the payment unless every required
     * field is set and the access_token equals the one from the current verification, so a token
     * from an earlier account is refused.
     */
    public void pay(PayParams parameters) {
        requireMainThread();
        log("pay.vendorParams", parameters);
        if (!ready(SDKCode.CODE_PAY_FAIL, true)) {
            return;
        }
        if (!validPayment(parameters) || verifiedContent == null
                || !verifiedContent.optString("access_token").equals(parameters.getAccessToken())) {
            log("pay.validation.failed", "verifiedContent=" + verifiedContent
                    + ", paymentAccessToken="
                    + (parameters == null ? null : parameters.getAccessToken()));
            result(SDKCode.CODE_PAY_FAIL, "Payment parameters are missing or invalid");
            return;
        }
        // Result callbacks are dropped if the account changed after this point (generation moved),
        // the Activity died, or verification was lost. completed stops a second result for the
        // same order.
        long payGeneration = gate.generation();
        WXinSDK.getInstance().pay(activity, parameters, new CallBackListener<Object>() {
            private boolean completed;

            @Override
            public void onSuccess(Object data) {
                log("pay.onSuccess", data);
                dispatch(() -> {
                    if (completed || !isLive() || !gate.current(payGeneration) || !gate.isVerified()) {
                        return;
                    }
                    completed = true;
                    result(SDKCode.CODE_PAY_SUCCESS, "");
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                log("pay.onFailure code=" + code, msg);
                dispatch(() -> {
                    if (completed || !isLive() || !gate.current(payGeneration) || !gate.isVerified()) {
                        return;
                    }
                    completed = true;
                    // Vendor code 114 maps to CODE_PAY_CANCEL. Every other failure code maps to
                    // CODE_PAY_FAIL.
                    result(code == 114 ? SDKCode.CODE_PAY_CANCEL : SDKCode.CODE_PAY_FAIL,
                            "Payment failed or cancelled");
                });
            }
        });
    }

    /**
     * Report type 5 is rate-limited. For example, with the last accepted upgrade at 5000 ms and
     * now at 5600 ms, the gap is 600 ms and the report fails. At 6000 ms it passes and becomes the
     * new reference.
     */
    public void submitRoleInfo(GameRoleParams parameters) {
        requireMainThread();
        if (!ready(SDKCode.CODE_UPDATE_ROLE_FAIL, true)) {
            return;
        }
        if (!validRole(parameters)) {
            result(SDKCode.CODE_UPDATE_ROLE_FAIL, "Role parameters are missing or invalid");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (parameters.getReportType() == 5) {
            // -1 表示尚无升级记录。
            if (lastRoleUpgradeTime >= 0L && now - lastRoleUpgradeTime < 1000L) {
                // 升级上报至少间隔 1 秒；校验失败的上报不占用间隔。
                result(SDKCode.CODE_UPDATE_ROLE_FAIL, "Role upgrades must be at least one second apart");
                return;
            }
            lastRoleUpgradeTime = now;
        }
        log("submitRoleInfo", "reportType=" + parameters.getReportType()
                + ", roleId=" + parameters.getRoleId()
                + ", roleName=" + parameters.getRoleName()
                + ", roleLevel=" + parameters.getRoleLevel()
                + ", serverId=" + parameters.getServerId()
                + ", serverName=" + parameters.getServerName()
                + ", roleCreateTime=" + parameters.getRoleCreateTime()
                + ", roleUpLevelTime=" + parameters.getRoleUpLevelTime()
                + ", serverCreatedTime=" + parameters.getServerCreatedTime());
        WXinSDK.getInstance().submitRoleInfo(activity, parameters);
    }

    /**
     * Always sends report type 3. Validation runs here so a bad role gets a creation-specific
     * failure code before submitRoleInfo validates again.
     */
    public void createRole(UserParam parameters) {
        requireMainThread();
        log("createRole.input", parameters);
        if (!ready(SDKCode.CODE_CREATE_ROLE_FAIL, true)) {
            return;
        }
        if (parameters == null) {
            result(SDKCode.CODE_CREATE_ROLE_FAIL, "Role is missing");
            return;
        }
        try {
            GameRoleParams role = getRoleData(parameters);
            role.setReportType(3);
            if (!validRole(role)) {
                result(SDKCode.CODE_CREATE_ROLE_FAIL,
                        "Role fields or actual server creation date are missing");
                return;
            }
            submitRoleInfo(role);
        } catch (IllegalArgumentException ignored) {
            result(SDKCode.CODE_CREATE_ROLE_FAIL, "Role creation time is invalid");
        }
    }

    /**
     * Maps sceneId 1 to report type 4, 2 to 5, 3 to 1 and 4 to 2. Any other sceneId fails.
     */
    public void updateRole(UserParam parameters) {
        requireMainThread();
        log("updateRole.input", parameters);
        // Caching happens only while an Activity is live. Without one, the call falls through to
        // ready and fails immediately.
        if (parameters != null && parameters.sceneId == 3 && isLive() && !gate.isVerified()) {
            // 服务端验证完成前先缓存，验证后在 initSDKUserInfo 中补报。
            pendingServerPage = parameters;
            return;
        }
        if (!ready(SDKCode.CODE_UPDATE_ROLE_FAIL, true)) {
            return;
        }
        if (parameters == null) {
            result(SDKCode.CODE_UPDATE_ROLE_FAIL, "Role is missing");
            return;
        }
        try {
            GameRoleParams role = getRoleData(parameters);
            switch (parameters.sceneId) {
                case 1: role.setReportType(4); break;
                case 2: role.setReportType(5); break;
                case 3: role.setReportType(1); break;
                case 4: role.setReportType(2); break;
                default:
                    result(SDKCode.CODE_UPDATE_ROLE_FAIL,
                            "Unsupported role sceneId=" + parameters.sceneId);
                    return;
            }
            submitRoleInfo(role);
        } catch (IllegalArgumentException e) {
            log("updateRole.validation", Log.getStackTraceString(e));
            result(SDKCode.CODE_UPDATE_ROLE_FAIL, "Role timestamps are missing or invalid");
        }
    }

    /**
     * Copies the game role into vendor fields. createTime is parsed for every scene except a blank
     * one in scenes 3 and 4, and roleUpLevelTime is always parsed for scene 2, so a blank value
     * there throws IllegalArgumentException.
     */
    private GameRoleParams getRoleData(UserParam source) {
        GameRoleParams output = new GameRoleParams();
        output.setRoleId(source.roleId);
        output.setRoleName(source.roleName);
        output.setRoleLevel(String.valueOf(source.roleLevel));
        output.setRoleVipLevel(String.valueOf(source.roleVip));
        output.setRoleUnionName(source.familyName);
        output.setRoleBalance(source.roleBalance);
        output.setTotal_recharge(source.totalRecharge);
        output.setServerId(source.serverId);
        output.setServerName(source.serverName);
        output.setServerCreatedTime(source.serverCreatedTime);
        // 场景 3、4 可不带创建时间。
        if (!((source.sceneId == 3 || source.sceneId == 4)
                && empty(source.createTime))) {
            output.setRoleCreateTime(roleTimestamp(source.createTime));
        }
        // 场景 2 必须带升级时间，其余场景可选。
        if (source.sceneId == 2 || !empty(source.roleUpLevelTime)) {
            output.setRoleUpLevelTime(roleTimestamp(source.roleUpLevelTime));
        }
        return output;
    }

    /**
     * Accepts exactly 10 or 13 digits. For example, 1234567890 (seconds) becomes 1234567890000, a
     * 13-digit value passes unchanged, and 11 digits or a sign throws.
     */
    private static long roleTimestamp(String source) {
        if (source == null || !source.matches("[0-9]{10}|[0-9]{13}")) {
            throw new IllegalArgumentException("Role timestamp must be seconds or milliseconds");
        }
        long value = Long.parseLong(source);
        return source.length() == 10 ? value * 1000L : value;
    }

    /**
     * Checks a live Activity and completed init, plus verification when requested. On failure it
     * logs the full state and emits the given failure code itself, so callers only need to return.
     */
    private boolean ready(SDKCode failure, boolean requireVerification) {
        if (isLive() && gate.isInitialized()
                && (!requireVerification || gate.isVerified())) {
            return true;
        }
        log("ready.failed", "failure=" + failure + ", activity=" + activity
                + ", isLive=" + isLive()
                + ", initialized=" + gate.isInitialized()
                + ", requireVerified=" + requireVerification
                + ", verified=" + gate.isVerified()
                + ", hasVerifiedContent=" + (verifiedContent != null));
        result(failure, "SDK initialization or server verification is incomplete");
        return false;
    }

    private boolean isLive() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The generation check is what separates callbacks from an earlier initSDK on the same
     * Activity from current ones.
     */
    private boolean owns(Activity candidate, long generation) {
        return activity == candidate && activityGeneration == generation && isLive();
    }

    /**
     * Checks the Activity only, without the generation check.
     */
    boolean owns(Activity candidate) {
        return activity == candidate && isLive();
    }

    boolean isAttached(Activity candidate) {
        return activity == candidate;
    }

    /**
     * Ignores any Activity other than the bound one. Bumping the generation makes every
     * outstanding callback from this binding a no-op.
     */
    void destroy(Activity candidate) {
        requireMainThread();
        if (activity != candidate) {
            return;
        }
        gate.destroy();
        pendingServerPage = null;
        verifiedContent = null;
        pendingAccount = null;
        activity = null;
        sdkInfo = "";
        activityGeneration++;
        PyzSDK.getInstance().setActivityListener(null);
    }

    /**
     * Called whenever the account changes. It resets upgrade spacing, starts a new account in the
     * gate, and drops verification and any parked account.
     */
    private void clearAccount() {
        lastRoleUpgradeTime = -1L;
        gate.newAccount();
        verifiedContent = null;
        pendingAccount = null;
    }

    /**
     * Runs inline when already on the main thread, which keeps synchronous callbacks in order.
     * Otherwise it posts to the main looper.
     */
    void dispatch(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            main.post(work);
        }
    }

    static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Wanxin SDK must be called on the main thread");
        }
    }

    private SDKCode loginFailureCode() {
        return switchingAccount ? SDKCode.CODE_RELOGIN_FAIL : SDKCode.CODE_LOGIN_FAIL;
    }

    /**
     * Type 1 needs neither server nor role fields. Type 2 needs server fields. Types 3 to 5 need
     * server and role fields plus a 13-digit creation time. A balance of 12.5 or below 0 fails.
     */
    private static boolean validRole(GameRoleParams role) {
        if (role == null) {
            return false;
        }
        int type = role.getReportType();
        if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5) {
            return false;
        }
        boolean server = type == 1;
        boolean requireRole = !server && type != 2;
        if (!server
                && (empty(role.getServerId()) || empty(role.getServerName()))) {
            return false;
        }
        if (requireRole
                && (empty(role.getRoleId()) || empty(role.getRoleName())
                || empty(role.getRoleLevel()))) {
            return false;
        }
        // 需要角色的上报必须带毫秒级创建时间；类型 5 必须带毫秒级升级时间，其余可为 0。
        if ((requireRole || role.getRoleCreateTime() != 0L)
                && !milliseconds(role.getRoleCreateTime())) {
            return false;
        }
        if ((type == 5 || role.getRoleUpLevelTime() != 0L)
                && !milliseconds(role.getRoleUpLevelTime())) {
            return false;
        }
        float balance = role.getRoleBalance();
        if (Float.isNaN(balance) || Float.isInfinite(balance) || balance < 0
                || balance != Math.floor(balance) || role.getTotal_recharge() < 0) {
            return false;
        }
        // Only type 1 may omit the server creation date. Otherwise it must be yyyy-MM-dd. The
        // strict parser rejects well-formed but impossible values such as month 13, and the index
        // check rejects trailing text.
        String serverCreatedTime = role.getServerCreatedTime();
        if (server && empty(serverCreatedTime)) {
            return true;
        }
        if (serverCreatedTime == null || !serverCreatedTime.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            return false;
        }
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        //noinspection ConstantConditions
        return parser.parse(serverCreatedTime, position) != null
                && position.getIndex() == serverCreatedTime.length();
    }

    /**
     * True only for 13-digit values, so a seconds timestamp that was not scaled fails.
     */
    private static boolean milliseconds(long timestamp) {
        return timestamp >= 1_000_000_000_000L && timestamp < 10_000_000_000_000L;
    }

    /**
     * Every listed key must exist in the application meta-data with a non-blank string form.
     * Missing meta-data or an unknown package counts as not configured.
     */
    private static boolean hasConfiguration(Activity source) {
        try {
            Bundle metadata = source.getPackageManager().getApplicationInfo(
                    source.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String[] required = {
                    "SY_APP_KEY", "SY_APP_SECRET", "WX_FX_GAME_ID",
                    "WX_FX_GAME_SECRET", "WX_FX_CHANNEL_ID", "XX_GAME_ID",
                    "XX_GAME_SECRET", "J_CHANNEL_ID"
            };
            for (String key : required) {
                Object value = metadata == null ? null : metadata.get(key);
                if (value == null || empty(value.toString())) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Beyond the non-blank fields, money must be positive and productNumber must parse as a
     * positive int. For example, 0 or abc fails.
     */
    private static boolean validPayment(PayParams parameters) {
        if (parameters == null || empty(parameters.getGorder())
                || empty(parameters.getServerID()) || empty(parameters.getServerName())
                || empty(parameters.getRoleID()) || empty(parameters.getRoleName())
                || empty(parameters.getRoleLevel()) || empty(parameters.getRoleVipLevel())
                || empty(parameters.getProductID()) || empty(parameters.getProductName())
                || empty(parameters.getProductDesc()) || parameters.getMoney() <= 0) {
            log("pay.validation.fields", parameters == null
                    ? "Payment data is null"
                    : "gorder=" + parameters.getGorder()
                    + ", serverID=" + parameters.getServerID()
                    + ", serverName=" + parameters.getServerName()
                    + ", roleID=" + parameters.getRoleID()
                    + ", roleName=" + parameters.getRoleName()
                    + ", roleLevel=" + parameters.getRoleLevel()
                    + ", roleVipLevel=" + parameters.getRoleVipLevel()
                    + ", productID=" + parameters.getProductID()
                    + ", productName=" + parameters.getProductName()
                    + ", productDesc=" + parameters.getProductDesc()
                    + ", money=" + parameters.getMoney()
                    + ", rate=" + parameters.getRate());
            return false;
        }
        try {
            boolean valid = Integer.parseInt(parameters.getProductNumber()) > 0;
            if (!valid) {
                log("pay.validation.productNumber", parameters.getProductNumber());
            }
            return valid;
        } catch (NumberFormatException e) {
            log("pay.validation.productNumber", parameters.getProductNumber());
            log("pay.validation.exception", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Splits the text into 1000-character chunks. For example, 2500 characters log as [0:1000],
     * [1000:2000] and [2000:2500]. If character 999 is a high surrogate, the first chunk ends at
     * 999 so the pair stays together.
     */
    private static synchronized void log(String stage, Object value) {
        String data = String.valueOf(value);
        if (data.isEmpty()) {
            Log.i(TAG, stage + " data=");
            return;
        }
        for (int offset = 0; offset < data.length(); ) {
            int next = Math.min(offset + 1000, data.length());
            if (next < data.length() && Character.isHighSurrogate(data.charAt(next - 1))) {
                next--;
            }
            Log.i(TAG, stage + " [" + offset + ":" + next + "] data=" + data.substring(offset, next));
            offset = next;
        }
    }

    /**
     * Login and relogin failures carry the message inside a LoginResult string. All other codes
     * pass the text through unchanged.
     */
    private static void result(SDKCode code, String data) {
        if (code == SDKCode.CODE_LOGIN_FAIL || code == SDKCode.CODE_RELOGIN_FAIL) {
            LoginResult value = new LoginResult();
            value.setError(data);
            data = value.toString();
        }
        log("result code=" + code, data);
        PyzSDK.getInstance().onResult(code, data);
    }
}
