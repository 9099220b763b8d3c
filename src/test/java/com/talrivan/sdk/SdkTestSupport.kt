package com.talrivan.sdk

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.InitResult
import com.talrivan.sdk.api.LoginResult
import com.talrivan.sdk.api.LogoutReason
import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.SdkListener
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import sdkbackend.SdkBackend

/**
 * Runs the SDK as a host app does: a fresh runtime initialised against the backend stand-in, a
 * resumed host activity, and the panels driven through their own views.
 */
abstract class SdkTestSupport : Screen {
    companion object {
        val backend: SdkBackend by lazy { SdkBackend.start(System.getProperty("backend.keystore"), "changeit") }
    }

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var controller: ActivityController<Activity>
    protected val activity: Activity get() = controller.get()
    /** What the SDK told the host listener, in order. */
    protected val events = mutableListOf<String>()
    protected var loginResult: LoginResult? = null
    protected lateinit var mediaStore: MediaStoreStandIn

    protected val listener = object : SdkListener {
        override fun onLoginSuccess(result: LoginResult) { loginResult = result; events += "login" }
        override fun onLoginCancelled() { events += "cancelled" }
        override fun onLoginFailure(error: SdkError) { events += "failure:${error.code}" }
        override fun onLogout(reason: LogoutReason) { events += "logout:$reason" }
    }

    @Before
    fun startSdk() {
        System.setProperty("lx.sdk.baseUrl", backend.baseUrl())
        System.setProperty("lx.sdk.configUrl", backend.baseUrl() + "/api/gamelauncherconfig/defaultConfigs")
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        newRuntime()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
    }

    @After
    fun stopSdk() {
        newRuntime()
    }

    /** Drops the SDK's runtime, as a new process would, and initialises a fresh one. */
    protected fun newRuntime(initialize: Boolean = true) {
        LXGameSDK::class.java.getDeclaredField("runtime").apply { isAccessible = true }.set(LXGameSDK, null)
        // The conversion manager is static too and remembers its one initialisation, the last
        // login generation and the orders it reported; a new process starts without it.
        LXGameSDK::class.java.getDeclaredField("conversionManager").apply { isAccessible = true }.set(LXGameSDK, null)
        if (!initialize) return
        var ready = false
        LXGameSDK.initialize(app, SdkConfig.Builder().setAppId(1001).setAppSecret("x").build(), listener,
            object : Callback<InitResult> {
                override fun onSuccess(value: InitResult?) { ready = value?.ready == true }
                override fun onFailure(error: SdkError) = throw AssertionError(error.message)
            })
        idleUntil { ready }
    }

    /**
     * Signs [phone] in from the login panel with the SMS code the backend sent, then the
     * real-name form, until the listener hears something.
     */
    protected fun signInWithCode(phone: String) {
        LXGameSDK.login(activity)
        idleUntil { hasText("手机登录") }
        click("手机登录")
        type("请输入手机号", phone)
        click("验证码")
        idleUntil { hasText("验证码已发送，请注意查收") }
        type("验证码", backend.lastCode(phone))
        click("阅读并同意")
        click("登录游戏")
        idleUntil { hasText("提交认证") }
        verifyIdentity()
        idleUntil { events.isNotEmpty() }
    }

    /** The paths the backend stand-in answered while [block] ran, read off its log lines in order. */
    protected fun backendRequests(block: () -> Unit): List<String> =
        printed("[sdk-backend] ") { block() }.map { it.substringBefore(" -> ") }
}

/** Plays the device's media store: each inserted image is kept in a file of its own. */
class MediaStoreStandIn : ContentProvider() {
    val files = linkedMapOf<Uri, java.io.File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${files.size + 1}").also { files[it] = java.io.File.createTempFile("media", ".png") }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = if (uri in files) 1 else 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (files.remove(uri) != null) 1 else 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    override fun getType(uri: Uri) = "image/png"
}
