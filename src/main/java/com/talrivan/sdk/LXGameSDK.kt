/*
 * Static SDK entry point. Most calls are posted to the main looper, and initialization goes
 * through a gate the host can hold closed. Later operations go to the single SdkRuntime created by
 * the first valid initialize. Before that runtime exists, calls either do nothing or fail their
 * callback with NOT_INITIALIZED. A separate consent path starts the conversion manager, but only
 * in the main process.
 */
package com.talrivan.sdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.talrivan.sdk.api.AuthState
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.InitResult
import com.talrivan.sdk.api.LoginResult
import com.talrivan.sdk.api.PayRequest
import com.talrivan.sdk.api.PayResult
import com.talrivan.sdk.api.RoleEvent
import com.talrivan.sdk.api.RoleInfo
import com.talrivan.sdk.api.RoleReportResult
import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.SdkListener
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.third.ByteDanceDelegate
import com.talrivan.sdk.third.ThirdSdkManager

object LXGameSDK {
    @JvmStatic
    fun getVersion(): String = "1.1.0"
    
    /**
     * It is volatile because setLogEnabled may write it from any thread while isHttpLogEnabled
     * reads it.
     */
    @Volatile
    private var httpLoggingEnabled = false
    
    /**
     * Only initializeNow assigns it, on the main looper. Volatile lets getters such as
     * getAuthState read it from other threads.
     */
    @Volatile
    internal var runtime: SdkRuntime? = null
        private set

    private val initializationGate = InitializationGate()

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private var conversionManager: ThirdSdkManager? = null

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        httpLoggingEnabled = enabled
    }

    @JvmStatic
    fun setHostIds(subAgentId: String?, subPackageId: String?) {
        HostIds.set(subAgentId, subPackageId)
    }
    
    internal fun isHttpLogEnabled(): Boolean = httpLoggingEnabled

    /**
     * Built on first use with a ByteDance delegate factory, a failure logger and an info logger
     * that appends elapsed realtime. Later calls return the cached instance and ignore the app
     * argument.
     */
    internal fun conversionSdks(app: Application): ThirdSdkManager =
        conversionManager ?: ThirdSdkManager(
            { ByteDanceDelegate(app) },
            { error ->
                Log.w(
                    "LXGameSDK-AppConvert",
                    "stage=dispatch_failed error=${error.javaClass.simpleName}"
                )
            },
            { data ->
                Log.i(
                    "LXGameSDK-AppConvert",
                    "$data uptime_ms=${SystemClock.elapsedRealtime()}"
                )
            }
        ).also { conversionManager = it }

    @JvmStatic
    fun initializeConversionAfterConsent(app: Application) {
        // Captured before any posting, so the entry log's queue_ms shows how long the call waited
        // in the main queue.
        val requestedAt = SystemClock.elapsedRealtime()
        fun start() {
            try {
                val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // A null process list or no pid match gives null, which never equals the package
                // name, so those cases are skipped as well.
                val current = manager.runningAppProcesses?.firstOrNull { process ->
                    process.pid == Process.myPid()
                }?.processName
                if (current != app.packageName) {
                    Log.i("LXGameSDK-AppConvert", "stage=entry_skipped reason=not_main_process")
                    return
                }
                Log.i(
                    "LXGameSDK-AppConvert",
                    "stage=entry queue_ms=${SystemClock.elapsedRealtime() - requestedAt} " +
                        "uptime_ms=${SystemClock.elapsedRealtime()}"
                )
                // The asset read is passed as a lambda, so config.json is read only when the
                // manager invokes it.
                conversionSdks(app).initialize {
                    app.assets.open("config.json").bufferedReader().use { it.readText() }
                }
            } catch (error: Exception) {
                Log.w(
                    "LXGameSDK-AppConvert",
                    "stage=entry_failed error=${error.javaClass.simpleName}"
                )
            } catch (error: LinkageError) {
                // LinkageError is not an Exception, so it needs its own catch, e.g.
                // NoClassDefFoundError when a third-party class is absent at runtime.
                Log.w(
                    "LXGameSDK-AppConvert",
                    "stage=entry_failed error=${error.javaClass.simpleName}"
                )
            }
        }
        // Off the main thread, start is posted, so the manager is built only on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) start() else dispatch(::start)
    }

    @JvmStatic
    fun setInitializationDeferred(deferred: Boolean) {
        // This is posted like initialize, so from one thread the gate receives deferral changes
        // and init requests in call order. Clearing deferral replays any held requests.
        dispatch { initializationGate.setDeferred(deferred) }
    }

    private fun dispatch(block: () -> Unit) {
        // It always posts, so callbacks from dispatched calls never fire before the public method
        // returns.
        handler.post { block() }
    }

    private fun notReady(): SdkError =
        SdkError(SdkError.Code.NOT_INITIALIZED, "SDK 尚未初始化")

    @JvmStatic
    fun initialize(
        app: Application,
        config: SdkConfig,
        listener: SdkListener,
        callback: Callback<InitResult>
    ) {
        // With deferral on, the request waits in the gate until setInitializationDeferred(false)
        // runs.
        dispatch { initializationGate.submit { initializeNow(app, config, listener, callback) } }
    }

    private fun initializeNow(
        app: Application,
        config: SdkConfig,
        listener: SdkListener,
        callback: Callback<InitResult>
    ) {
        if (!config.isValid()) {
            callback.onFailure(SdkError(SdkError.Code.INVALID_ARGUMENT, "初始化配置无效"))
            return
        }
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A missing process entry also fails with UNSUPPORTED_PROCESS.
        val current = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
            ?.processName
        if (current != app.packageName) {
            callback.onFailure(SdkError(SdkError.Code.UNSUPPORTED_PROCESS, "仅支持主进程初始化"))
            return
        }
        // A repeat call never replaces the runtime. A different config fails with CONFIG_CONFLICT,
        // and the same config succeeds once auth leaves UNINITIALIZED.
        runtime?.let { existing ->
            if (!existing.config.sameAs(config)) {
                callback.onFailure(SdkError(SdkError.Code.CONFIG_CONFLICT, "初始化配置不可切换"))
            } else if (existing.auth.state == AuthState.UNINITIALIZED) {
                // lateinit lets the lambda refer to itself, so it unregisters before reporting
                // success.
                lateinit var observer: () -> Unit
                observer = {
                    if (existing.auth.state != AuthState.UNINITIALIZED) {
                        existing.removeObserver(observer)
                        callback.onSuccess(InitResult(true))
                    }
                }
                existing.observe(observer)
            } else {
                callback.onSuccess(InitResult(true))
            }
            return
        }
        val created = SdkRuntime(app, config, listener)
        // It is assigned before initialize runs, so a repeat request that arrives
        // mid-initialization waits on the existing auth state instead of creating a second
        // runtime.
        runtime = created
        created.initialize { callback.onSuccess(InitResult(true)) }
    }

    @JvmStatic
    fun setListener(listener: SdkListener) {
        dispatch { runtime?.auth?.listener = listener }
    }

    @JvmStatic
    fun getAuthState(): AuthState = runtime?.auth?.state ?: AuthState.UNINITIALIZED

    @JvmStatic
    fun getCurrentUser(): UserInfo? {
        val runtime = runtime ?: return null
        if (runtime.auth.state != AuthState.SIGNED_IN) return null
        val session = runtime.auth.session ?: return null
        // An expiry of 0 means none. Otherwise an expiry at or before now hides the user, e.g.
        // expiry 1000 with now 1000 returns null.
        if (session.sessionExpiresAtMillis != 0L &&
            session.sessionExpiresAtMillis <= System.currentTimeMillis()
        ) return null
        return session.loginResult?.userInfo
    }

    @JvmStatic
    fun getCurrentLoginResult(): LoginResult? {
        val runtime = runtime ?: return null
        if (runtime.auth.state != AuthState.SIGNED_IN) return null
        val session = runtime.auth.session ?: return null
        if (session.sessionExpiresAtMillis != 0L &&
            session.sessionExpiresAtMillis <= System.currentTimeMillis()
        ) return null
        val result = session.loginResult ?: return null
        // The login result's own expiry is checked the same way, so a live session can still
        // return null here.
        if (result.expiresAtMillis != 0L &&
            result.expiresAtMillis <= System.currentTimeMillis()
        ) return null
        return result
    }

    @JvmStatic
    fun login(activity: Activity) {
        dispatch { runtime?.login(activity) }
    }

    @JvmStatic
    fun attachActivity(activity: Activity) {
        dispatch { runtime?.attach(activity) }
    }

    @JvmStatic
    fun logout(callback: Callback<Void>?) {
        // NOT_INITIALIZED is reported only when no runtime exists, and nothing is reported when
        // callback is null.
        dispatch { runtime?.logout(callback) ?: callback?.onFailure(notReady()) }
    }
    
    @JvmStatic
    fun showAccount(activity: Activity, callback: Callback<Void>?) {
        dispatch {
            // The trailing ?: Unit gives the labelled return a Unit value when callback is null.
            val runtime = runtime ?: return@dispatch callback?.onFailure(notReady()) ?: Unit
            runtime.showAccount(activity, callback)
        }
    }
    
    @JvmStatic
    fun showFloat(activity: Activity, callback: Callback<Void>?) {
        dispatch {
            val runtime = runtime ?: return@dispatch callback?.onFailure(notReady()) ?: Unit
            runtime.showFloat(activity, callback)
        }
    }

    @JvmStatic
    fun showLogoutConfirmation(activity: Activity, callback: Callback<Void>?) {
        dispatch {
            val runtime = runtime ?: return@dispatch callback?.onFailure(notReady()) ?: Unit
            runtime.showLogoutConfirmation(activity, callback)
        }
    }
    
    @JvmStatic
    fun hideFloat() {
        dispatch { runtime?.hideFloat() }
    }
    
    @JvmStatic
    fun refreshUserInfo(callback: Callback<UserInfo>) {
        // Without a runtime the callback fails with NOT_INITIALIZED. reportRole, queryPayOrder and
        // pay below follow the same pattern.
        dispatch { runtime?.refreshUserInfo(callback) ?: callback.onFailure(notReady()) }
    }

    @JvmStatic
    fun reportRole(event: RoleEvent, info: RoleInfo, callback: Callback<RoleReportResult>) {
        dispatch { runtime?.reportRole(event, info, callback) ?: callback.onFailure(notReady()) }
    }

    @JvmStatic
    fun queryPayOrder(gameOrderId: String, callback: Callback<PayResult>) {
        dispatch { runtime?.queryPayOrder(gameOrderId, callback) ?: callback.onFailure(notReady()) }
    }

    @JvmStatic
    fun pay(activity: Activity, request: PayRequest, callback: Callback<PayResult>) {
        dispatch { runtime?.pay(activity, request, callback) ?: callback.onFailure(notReady()) }
    }
}
