/*
 * Connects authentication, payment, role reporting, real-name checks, third-party conversion SDKs
 * and the UI panels for one application, and routes every host call through them. Public entry
 * points check the activity and the login state on the main thread. They hand network work to one
 * background worker, and results come back through an executor that posts to the main looper. Auth
 * state changes arrive through auth.onChanged, which updates payment and the float ball, starts
 * the real-name check, refreshes user info and reopens login when one is pending. Async paths
 * capture auth.generation first and report SESSION_CHANGED if it has moved by the time the result
 * is delivered.
 */
package com.talrivan.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.talrivan.sdk.api.AuthState
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.LogoutReason
import com.talrivan.sdk.api.PayRequest
import com.talrivan.sdk.api.PayResult
import com.talrivan.sdk.api.RoleEvent
import com.talrivan.sdk.api.RoleInfo
import com.talrivan.sdk.api.RoleReportResult
import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.SdkListener
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.auth.AuthCoordinator
import com.talrivan.sdk.auth.PasswordAuthMethod
import com.talrivan.sdk.auth.Session
import com.talrivan.sdk.auth.SmsSendRecords
import com.talrivan.sdk.lifecycle.ActivityTracker
import com.talrivan.sdk.network.ApiClient
import com.talrivan.sdk.network.ApiException
import com.talrivan.sdk.network.IdentityApi
import com.talrivan.sdk.network.IdentityInfo
import com.talrivan.sdk.network.IdentityStatus
import com.talrivan.sdk.network.MobileApi
import com.talrivan.sdk.network.PaymentApi
import com.talrivan.sdk.network.PaymentOrder
import com.talrivan.sdk.network.PaymentStatus
import com.talrivan.sdk.network.PhoneSecurityApi
import com.talrivan.sdk.network.UrlConnectionTransport
import com.talrivan.sdk.network.UserInfoApi
import com.talrivan.sdk.payment.PaymentCoordinator
import com.talrivan.sdk.role.RoleReporter
import com.talrivan.sdk.storage.EncryptedSessionStore
import com.talrivan.sdk.ui.AccountPanel
import com.talrivan.sdk.ui.FloatBallController
import com.talrivan.sdk.ui.LoginPanel
import com.talrivan.sdk.ui.LogoutPanel
import com.talrivan.sdk.ui.PaymentPanel
import com.talrivan.sdk.ui.SdkPanels
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class SdkRuntime(
    val app: Application,
    val config: SdkConfig,
    listener: SdkListener
) {
    /**
     * Everything posted here runs on the main thread, which is why plain vars such as
     * loginRequested and identityInfo are read and written without synchronization.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val main = Executor { command -> handler.post(command) }
    /**
     * A single thread runs network calls one at a time in the order they were submitted. It is a
     * daemon thread, so it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lx-sdk-io").apply { isDaemon = true }
    }
    /**
     * Session persistence gets its own thread so disk writes do not queue behind slow network
     * calls on the worker.
     */
    private val storeWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lx-sdk-store").apply { isDaemon = true }
    }
    /**
     * runCatching turns a failing ANDROID_ID lookup into null, and DeviceIdentifier then resolves
     * the id from that value and the dedicated preferences file.
     */
    private val deviceId = com.talrivan.sdk.storage.DeviceIdentifier.resolve(runCatching {
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull(), app.getSharedPreferences("lx_sdk_device", Context.MODE_PRIVATE))
    /**
     * A missing config.json gives null instead of failing construction. The same value goes to
     * ApiClient, the protocol config loader and third-party SDK initialization.
     */
    private val hostConfigJson: String? = try {
        app.assets.open("config.json").bufferedReader().use { it.readText() }
    } catch (_: IOException) {
        null
    }
    /**
     * HTTP logging passes LXGameSDK::isHttpLogEnabled as a function reference, so toggling it at
     * runtime affects later requests without rebuilding the client.
     */
    private val api = ApiClient(config, UrlConnectionTransport(
        logger = com.talrivan.sdk.network.HttpLogger(
            LXGameSDK::isHttpLogEnabled,
            { message -> android.util.Log.d("LXGameSDK-HTTP", message) }
        )
    ), app.packageName, hostConfigJson, deviceId)
    private val identityApi = IdentityApi(api)
    /**
     * elapsedRealtime is monotonic, so SMS resend timing is not disturbed when the user changes
     * the wall clock.
     */
    val smsSendRecords = SmsSendRecords(clock = {
        android.os.SystemClock.elapsedRealtime()
    })
    val mobileApi = MobileApi(api)
    val phoneSecurity = PhoneSecurityApi(api)
    /**
     * A random UUID is created once per runtime instance, so every new runtime reports roles under
     * a fresh id.
     */
    private val roleReporter = RoleReporter(api, java.util.UUID.randomUUID().toString(), deviceId, appVersion())
    private val thirdSdks = LXGameSDK.conversionSdks(app)
    /**
     * Network calls go to worker, listener callbacks go through main, and session persistence goes
     * to storeWorker.
     */
    val auth = AuthCoordinator(
        PasswordAuthMethod(api),
        // Session storage is namespaced by service, app and channel.
        EncryptedSessionStore(
            app,
            "https://sdkapi.vendor.example|${config.appId}|${config.channelId}|real-service"
        ),
        worker,
        main,
        listener,
        storeWorker
    )
    /**
     * Delayed payment actions are posted to the main handler, so they run on the same thread as
     * every other state change.
     */
    val payment = PaymentCoordinator(
        auth,
        api,
        worker,
        main,
        schedule = { milliseconds, action -> handler.postDelayed({ action() }, milliseconds) }
    )
    /**
     * Builds a panel from its stored arguments. An unknown kind, or a payment panel without an
     * attempt id, returns null.
     */
    private val panels = SdkPanels(app) { activity, arguments ->
        when (arguments.getString("kind")) {
            "login" -> {
                // Rebuilding the login panel marks it as open, so openLogin will not stack a
                // second login panel on top of it.
                loginOpening = true
                LoginPanel(activity)
            }
            "account" -> AccountPanel(activity)
            "logout" -> LogoutPanel(activity)
            "payment" -> arguments.getString("paymentAttempt")?.let { attemptId ->
                PaymentPanel(activity, attemptId)
            }
            else -> null
        }
    }
    /**
     * An insertion-ordered set notifies observers in registration order and ignores a second
     * registration of the same function instance.
     */
    private val observers = linkedSetOf<() -> Unit>()
    private val floatBall = FloatBallController(this)
    /**
     * The first callback passes a destroyed host activity to payment so the attempt bound to it
     * can be resolved. The second runs whenever the current activity changes.
     */
    internal val tracker = ActivityTracker(app, { activity, hostId ->
        payment.hostDestroyed(activity, hostId)
    }) { activity ->
        floatBall.update(activity, auth.state == AuthState.SIGNED_IN)
        // A pending login is opened here only if the host asked for one, auth is idle, and the
        // state is SIGNED_OUT or RESTORING.
        if (activity != null && loginRequested && !auth.isBusy &&
            (auth.state == AuthState.SIGNED_OUT || auth.state == AuthState.RESTORING)
        ) {
            openLogin(activity)
        }
    }

    /**
     * Set by login() and cleared on sign-in, logout or closing the login page. While it is set,
     * state changes and activity changes retry opening the login panel.
     */
    private var loginRequested = false
    /**
     * Guards against opening several login panels. Only loginPageClosed clears it.
     */
    private var loginOpening = false
    /**
     * Both generation markers start at -1, so the first real generation always differs and
     * triggers its refresh or check once.
     */
    private var userInfoRefreshGeneration = -1L
    private var identityCheckGeneration = -1L
    /**
     * Holds the last real-name result. It is cleared on sign-out and whenever a new check starts.
     */
    private var identityInfo: IdentityInfo? = null
    /**
     * Protocol acceptance is stored separately for each appId and channel pair.
     */
    private val protocolPreferences = app.getSharedPreferences(
        "lx_protocol_${config.appId}_${config.channelId}",
        Context.MODE_PRIVATE
    )
    /**
     * Set from the remote protocol config during initialize, and false until that load finishes.
     */
    var rememberProtocolChoice = false
        private set
    /**
     * A stored acceptance counts only while remembering is enabled. Otherwise this is false
     * whatever the preferences hold.
     */
    val protocolAccepted: Boolean
        get() = rememberProtocolChoice && protocolPreferences.getBoolean("accepted", false)

    init {
        auth.onRegistrationSucceeded = {
            thirdSdks.registered()
        }
        auth.onAuthenticationSucceeded = { session, generation ->
            if (!session.phoneRegistration) {
                // Sessions created by phone registration are not reported as logins. Registration
                // is reported through onRegistrationSucceeded instead.
                thirdSdks.loggedIn(session.loginResult.userInfo.userId, generation)
            }
        }
        // payType 1 is reported as "alipay" and 2 as "wechat". Any other value passes null to the
        // conversion SDKs.
        payment.onPaymentSucceeded = { order, request ->
            thirdSdks.purchased(
                order.orderId,
                order.amountMinor,
                when (order.payType) {
                    1 -> "alipay"
                    2 -> "wechat"
                    else -> null
                },
                request.productId,
                request.productName
            )
        }
        // Order matters here. Payment and the float ball see the new state first, then the
        // identity check and user refresh start, then a pending login may reopen, and observers
        // are notified last.
        auth.onChanged = {
            payment.sessionChanged()
            floatBall.update(tracker.current(), auth.state == AuthState.SIGNED_IN)
            if (auth.state == AuthState.REAL_NAME_CHECKING) {
                // onChanged can fire several times within one REAL_NAME_CHECKING generation, so
                // comparing the markers starts only one identity query per generation.
                if (identityCheckGeneration != auth.generation) {
                    identityInfo = null
                    checkIdentityAfterAuthentication()
                }
            } else if (auth.state == AuthState.SIGNED_OUT) {
                identityInfo = null
            }
            if (auth.state == AuthState.SIGNED_IN) {
                // Refreshes user info once per signed-in generation. For example, if the
                // generation is 4 and the marker is 3, the marker becomes 4 and the refresh runs;
                // later changes in generation 4 skip it.
                if (userInfoRefreshGeneration != auth.generation) {
                    userInfoRefreshGeneration = auth.generation
                    refreshUserInfo(object : Callback<UserInfo> {
                        override fun onSuccess(value: UserInfo?) = Unit

                        override fun onFailure(error: SdkError) {
                            Log.w("LXGameSDK", "Post-login user info refresh failed: ${error.code}")
                        }
                    })
                }
                // A completed sign-in satisfies the host's pending login request.
                loginRequested = false
            } else if (loginRequested && !auth.isBusy &&
                auth.state != AuthState.REAL_NAME_CHECKING
            ) {
                // If the user is still not signed in and a login is pending, the panel reopens on
                // the current activity. This does not happen while auth is busy or the real-name
                // check owns the flow.
                tracker.current()?.let(::openLogin)
            }
            observers.toList().forEach { it() }
        }
    }

    fun observe(observer: () -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    /**
     * Writes only when remembering is enabled and the stored value actually differs, which avoids
     * redundant preference commits.
     */
    fun saveProtocolChoice(accepted: Boolean) {
        if (rememberProtocolChoice && protocolPreferences.getBoolean("accepted", false) != accepted) {
            protocolPreferences.edit().putBoolean("accepted", accepted).apply()
        }
    }

    fun currentIdentityInfo(): IdentityInfo? = identityInfo

    /**
     * Third-party SDKs start first. The protocol config loads on its own thread with 3-second
     * timeouts so it never waits behind the worker, and auth.initialize runs at the same time, so
     * done does not wait for the protocol result.
     */
    fun initialize(done: () -> Unit) {
        thirdSdks.initialize(hostConfigJson)
        Thread({
            val accepted = com.talrivan.sdk.network.ProtocolConfigApi(
                com.talrivan.sdk.network.UrlConnectionTransport(
                    connectTimeoutMs = 3_000,
                    readTimeoutMs = 3_000,
                    logger = com.talrivan.sdk.network.HttpLogger(
                        LXGameSDK::isHttpLogEnabled,
                        { message -> android.util.Log.d("LXGameSDK-HTTP", message) }
                    )
                ),
                deviceId
            ).load(hostConfigJson)
            // The result is applied on the main thread, and observers are told so that UI
            // depending on protocolAccepted can refresh.
            main.execute {
                rememberProtocolChoice = accepted
                // Iterating over a copy lets an observer add or remove observers during
                // notification without a concurrent modification failure.
                observers.toList().forEach { it() }
            }
        }, "lx-sdk-config").apply {
            isDaemon = true
        }.start()
        auth.initialize(done)
    }

    fun attach(activity: Activity) = tracker.attach(activity)

    /**
     * The request is recorded before any early return, so a login asked for during startup or a
     * busy auth step still opens once auth settles.
     */
    fun login(activity: Activity) {
        if (!valid(activity)) {
            auth.listener.onLoginFailure(error(SdkError.Code.INVALID_ACTIVITY, "页面不可用"))
            return
        }
        tracker.attach(activity)
        loginRequested = true
        // Returns with the request still pending. The tracker callback or onChanged opens the
        // panel later.
        if (auth.state == AuthState.UNINITIALIZED || auth.state == AuthState.REAL_NAME_CHECKING ||
            auth.isBusy
        ) {
            return
        }
        // An already logged-in user gets an immediate success with the current login result and no
        // panel.
        if (auth.isGameLoggedIn()) {
            loginRequested = false
            auth.currentSession()?.let { auth.listener.onLoginSuccess(it.loginResult) }
            return
        }
        openLogin(activity)
    }

    /**
     * Does nothing while a login panel is already open or the activity cannot show UI.
     */
    private fun openLogin(activity: Activity) {
        if (loginOpening || !valid(activity)) {
            return
        }
        loginOpening = true
        panels.show(LoginPanel(activity))
    }

    /**
     * Closing the page also drops the pending request, so state changes do not pop the panel up
     * again.
     */
    fun loginPageClosed() {
        loginOpening = false
        loginRequested = false
    }

    /**
     * The account, logout-confirmation and float entry points all require a usable activity and a
     * logged-in game session, and attach the activity to the tracker before showing anything.
     */
    fun showAccount(activity: Activity, callback: Callback<Void>?) {
        if (!valid(activity)) {
            callback?.onFailure(error(SdkError.Code.INVALID_ACTIVITY, "页面不可用")); return
        }
        if (!auth.isGameLoggedIn()) {
            callback?.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return
        }
        tracker.attach(activity)
        panels.show(AccountPanel(activity))
        callback?.onSuccess(null)
    }

    fun showLogoutConfirmation(activity: Activity, callback: Callback<Void>?) {
        if (!valid(activity)) {
            callback?.onFailure(error(SdkError.Code.INVALID_ACTIVITY, "页面不可用")); return
        }
        if (!auth.isGameLoggedIn()) {
            callback?.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return
        }
        tracker.attach(activity)
        panels.show(LogoutPanel(activity))
        callback?.onSuccess(null)
    }

    /**
     * The request is cleared before logging out because the SIGNED_OUT change would otherwise
     * reopen login in onChanged.
     */
    fun logout(callback: Callback<Void>?) {
        loginRequested = false
        auth.logout(callback)
    }

    fun showFloat(activity: Activity, callback: Callback<Void>?) {
        if (!valid(activity)) {
            callback?.onFailure(error(SdkError.Code.INVALID_ACTIVITY, "页面不可用")); return
        }
        if (!auth.isGameLoggedIn()) {
            callback?.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return
        }
        tracker.attach(activity)
        floatBall.show()
        // The float ball is updated with true right away instead of waiting for the next auth
        // change.
        floatBall.update(tracker.current(), true)
        callback?.onSuccess(null)
    }

    fun hideFloat() = floatBall.hide()

    /**
     * A UserInfo result also updates the cached user inside withSession.
     */
    fun refreshUserInfo(callback: Callback<UserInfo>) {
        if (!auth.isGameLoggedIn()) {
            callback.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return
        }
        withSession(callback) {
            UserInfoApi(api).load(
                it.sessionToken,
                it.loginResult.userInfo.userId,
                it.loginResult.userInfo.account
            )
        }
    }

    fun reportRole(event: RoleEvent, info: RoleInfo, callback: Callback<RoleReportResult>) {
        if (!auth.isGameLoggedIn()) {
            callback.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return
        }
        if (!info.isValid) {
            callback.onFailure(error(SdkError.Code.INVALID_ARGUMENT, "角色信息无效")); return
        }
        withSession(object : Callback<RoleReportResult> {
            override fun onSuccess(value: RoleReportResult?) {
                // Only CREATE_ROLE notifies the conversion SDKs, and only after the server
                // accepted the report.
                if (event == RoleEvent.CREATE_ROLE) {
                    thirdSdks.roleCreated(info.roleId)
                }
                callback.onSuccess(value)
            }
            override fun onFailure(error: SdkError) = callback.onFailure(error)
        }) { roleReporter.report(event, info, it.sessionToken) }
    }

    /**
     * The checks run in a fixed order, and the first failing one decides the error. For example,
     * currency "USD" while another payment is active gives INVALID_ARGUMENT, not
     * PAYMENT_IN_PROGRESS.
     */
    fun pay(activity: Activity, request: PayRequest, callback: Callback<PayResult>) {
        val validationError = when {
            !request.isValid || request.currency != "CNY" -> error(
                SdkError.Code.INVALID_ARGUMENT,
                "支付参数无效"
            )
            payment.active != null -> error(SdkError.Code.PAYMENT_IN_PROGRESS, "支付正在进行中")
            !valid(activity) -> error(SdkError.Code.INVALID_ACTIVITY, "页面不可用")
            !auth.isGameLoggedIn() -> error(SdkError.Code.NOT_LOGGED_IN, "请先登录")
            else -> null
        }
        if (validationError != null) {
            callback.onFailure(validationError); return
        }
        tracker.attach(activity)
        // A null attempt id from payment.begin stops here without showing a panel.
        val attemptId = payment.begin(tracker.hostId(activity), request, callback) ?: return
        panels.show(PaymentPanel(activity, attemptId))
    }

    /**
     * If the activity hosting the attempt is already finishing, the attempt is resolved as if its
     * host were destroyed, without waiting for the destroy callback.
     */
    fun checkPaymentHost(id: String) {
        val attempt = payment.current(id) ?: return
        tracker.finishingHost(attempt.hostId)?.let { payment.hostDestroyed(it, attempt.hostId) }
    }

    fun queryPayOrder(gameOrderId: String, callback: Callback<PayResult>) {
        if (!auth.isGameLoggedIn()) {
            callback.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return
        }
        if (gameOrderId.isBlank()) {
            callback.onFailure(error(SdkError.Code.INVALID_ARGUMENT, "订单号不能为空")); return
        }
        withSession(object : Callback<PaymentOrder> {
            override fun onSuccess(value: PaymentOrder?) {
                // A session must still exist when the result is delivered. Otherwise the caller
                // gets SESSION_EXPIRED instead of the order.
                if (auth.currentSession() == null) {
                    callback.onFailure(error(SdkError.Code.SESSION_EXPIRED, "登录状态已过期")); return
                }
                // Only a PAID order is reported as a purchase. A missing order passes null to the
                // callback.
                if (value?.status == PaymentStatus.PAID) {
                    thirdSdks.purchased(
                        value.orderId,
                        value.amountMinor,
                        when (value.payType) {
                            1 -> "alipay"
                            2 -> "wechat"
                            else -> null
                        }
                    )
                }
                callback.onSuccess(value?.toPayResult())
            }
            override fun onFailure(error: SdkError) = callback.onFailure(error)
        }) {
            PaymentApi(api).query(
                it.sessionToken,
                it.loginResult.userInfo.userId,
                gameOrderId
            )
        }
    }

    fun getIdentity(callback: Callback<IdentityInfo>) {
        withSession(callback) {
            identityApi.query(it.sessionToken, it.loginResult.userInfo.userId)
        }
    }

    fun submitIdentity(
        name: String,
        idNumber: String,
        submissionId: String,
        callback: Callback<IdentityInfo>
    ) {
        withSession(callback) {
            identityApi.submit(it.sessionToken, it.loginResult.userInfo.userId, name, idNumber)
        }
    }

    /**
     * Lets the identity UI finish a real-name step directly, for example after a successful
     * submission.
     */
    fun completeIdentityLogin() = auth.completeRealNameVerification()

    fun resetPassword(
        account: String,
        code: String,
        password: String,
        authenticated: Boolean,
        callback: Callback<Unit>
    ) {
        // The generation is captured so a reset that finishes after an account switch is reported
        // as SESSION_CHANGED and has no side effects.
        val requestedGeneration = auth.generation
        mobileRequest(authenticated, object : Callback<Unit> {
            override fun onSuccess(value: Unit?) {
                if (requestedGeneration != auth.generation) {
                    callback.onFailure(error(SdkError.Code.SESSION_CHANGED, "账号状态已变化"))
                    return
                }
                // The saved password is now stale, so it is cleared in both the logged-in and
                // logged-out flows.
                auth.clearSavedPassword()
                if (authenticated) {
                    Toast.makeText(app, "密码已重设，请使用新密码登录", Toast.LENGTH_LONG).show()
                    logout(null)
                    // Login is requested again only if the generation is exactly one past the
                    // captured value and the state is SIGNED_OUT, meaning this logout was the only
                    // change.
                    if (auth.generation == requestedGeneration + 1 &&
                        auth.state == AuthState.SIGNED_OUT
                    ) {
                        loginRequested = true
                        tracker.current()?.let(::login)
                    }
                }
                callback.onSuccess(value)
            }

            override fun onFailure(error: SdkError) = callback.onFailure(error)
        }) { mobile, _ ->
            if (!mobile.isBound(account)) {
                throw ApiException(
                    error(SdkError.Code.BUSINESS_ERROR, "该账号未绑定手机，无法重设密码")
                )
            }
            mobile.reset(account, code, password)
        }
    }

    /**
     * Checks the credentials with a password login first, then returns that login's session token
     * only if the account has no bound phone.
     */
    fun verifyPhoneBindingAccount(
        account: String,
        password: String,
        callback: Callback<String>
    ) {
        mobileRequest(false, callback) { mobile, _ ->
            val login = PasswordAuthMethod(api).login(account, password)
            if (mobile.bindingInfo(account).bound) {
                throw ApiException(
                    error(
                        SdkError.Code.BUSINESS_ERROR,
                        "该账号已绑定手机，请登录后在个人中心管理"
                    )
                )
            }
            login.sessionToken
        }
    }

    fun <T> securityRequest(
        authenticated: Boolean,
        callback: Callback<T>,
        block: (PhoneSecurityApi, String?) -> T
    ) = callback.onFailure(error(SdkError.Code.SERVICE_UNAVAILABLE, "手机安全功能暂未接入"))

    /**
     * With authenticated set, the block gets the current session token through withSession.
     * Otherwise it runs with a null token, but a result that arrives after a generation change is
     * still discarded.
     */
    fun <T> mobileRequest(
        authenticated: Boolean,
        callback: Callback<T>,
        block: (MobileApi, String?) -> T
    ) {
        if (authenticated) {
            withSession(callback) { block(mobileApi, it.sessionToken) }
            return
        }
        val requestedGeneration = auth.generation
        worker.execute {
            val result = runCatching { block(mobileApi, null) }
            main.execute {
                if (requestedGeneration != auth.generation) {
                    callback.onFailure(error(SdkError.Code.SESSION_CHANGED, "账号状态已变化"))
                    return@execute
                }
                result.exceptionOrNull()?.let { callback.onFailure(AuthCoordinator.errorOf(it)) }
                    ?: callback.onSuccess(result.getOrNull())
            }
        }
    }

    /**
     * Captures the generation and session on the calling thread, then checks the generation twice:
     * once before the network call and once before delivery.
     */
    private fun <T> withSession(callback: Callback<T>, block: (Session) -> T) {
        val generation = auth.generation
        val session = auth.currentSession()
        if (session == null) {
            callback.onFailure(error(SdkError.Code.NOT_LOGGED_IN, "请先登录"))
            return
        }
        worker.execute {
            // Skips the network call entirely when the session already changed while the task was
            // queued.
            if (generation != auth.generation) {
                main.execute { callback.onFailure(error(SdkError.Code.SESSION_CHANGED, "账号状态已变化")) }
                return@execute
            }
            val result = runCatching { block(session) }
            main.execute {
                if (generation != auth.generation) {
                    callback.onFailure(error(SdkError.Code.SESSION_CHANGED, "账号状态已变化"))
                    return@execute
                }
                val failure = result.exceptionOrNull()
                if (failure == null) {
                    val value = result.getOrNull()
                    // Any UserInfo result refreshes the coordinator's cached user, whichever
                    // caller requested it.
                    if (value is UserInfo) {
                        auth.updateUser(value)
                    }
                    callback.onSuccess(value)
                    return@execute
                }
                val sdkError = AuthCoordinator.errorOf(failure)
                // An expired session from any call logs the user out with SESSION_EXPIRED before
                // the caller hears about the failure.
                if (sdkError.code == SdkError.Code.SESSION_EXPIRED) {
                    auth.logout(null, LogoutReason.SESSION_EXPIRED)
                }
                callback.onFailure(sdkError)
            }
        }
    }

    /**
     * Queries real-name status for the session that entered REAL_NAME_CHECKING. Recording the
     * generation first stops onChanged from starting a duplicate query.
     */
    private fun checkIdentityAfterAuthentication() {
        val session = auth.currentSession() ?: return
        val generation = auth.generation
        identityCheckGeneration = generation
        worker.execute {
            val result = runCatching {
                identityApi.query(session.sessionToken, session.loginResult.userInfo.userId)
            }
            main.execute {
                // The result is dropped if the account changed or the flow already left
                // REAL_NAME_CHECKING.
                if (generation != auth.generation || auth.state != AuthState.REAL_NAME_CHECKING) {
                    return@execute
                }
                result.exceptionOrNull()?.let { failure ->
                    val sdkError = AuthCoordinator.errorOf(failure)
                    if (sdkError.code == SdkError.Code.SESSION_EXPIRED) {
                        auth.logout(null, LogoutReason.SESSION_EXPIRED)
                    } else {
                        // Other failures are stored as an ERROR status so the identity UI can show
                        // the message while real-name verification is still required.
                        identityInfo = IdentityInfo(IdentityStatus.ERROR, sdkError.message)
                        auth.requireRealName(sdkError.message)
                    }
                    return@execute
                }
                val info = result.getOrThrow()
                identityInfo = info
                // Only VERIFIED completes login. Every other status keeps the user in the
                // real-name step, with a status-specific message.
                when (info.status) {
                    IdentityStatus.VERIFIED -> auth.completeRealNameVerification()
                    IdentityStatus.PENDING -> auth.requireRealName("实名认证资料核验中，请稍后刷新")
                    IdentityStatus.UNVERIFIED, IdentityStatus.REJECTED -> auth.requireRealName()
                    IdentityStatus.ERROR -> auth.requireRealName(
                        info.message.ifEmpty { "实名认证暂时不可用" }
                    )
                }
            }
        }
    }

    /**
     * An activity counts as usable when it is neither finishing nor destroyed and either has
     * window focus or is tracked as resumed.
     */
    private fun valid(activity: Activity): Boolean =
        !activity.isFinishing && !activity.isDestroyed &&
            (activity.hasWindowFocus() || tracker.isResumed(activity))

    /**
     * Falls back to an empty version string if package info cannot be read or has no versionName.
     */
    private fun appVersion(): String = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    private fun error(code: SdkError.Code, message: String): SdkError = SdkError(code, message)
}
