package com.talrivan.legend

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.mobile.game.acivity.LegendMainActivity
import com.mobile.game.flutter.FlutterUtil
import com.mobile.game.splash.LegendSplashActivity
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore
import com.talrivan.legend.game.activity.LegendGameActivity
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/**
 * Starts the app as the launcher does, under the real Application, against the SDK's backend
 * stand-in; walks every window for the views the user sees.
 */
abstract class ShellSupport {
    @Before
    fun pointSdkAtBackend() {
        System.setProperty("lx.sdk.baseUrl", SdkTestSupport.backend.baseUrl())
        System.setProperty("lx.sdk.configUrl", SdkTestSupport.backend.baseUrl() + "/api/gamelauncherconfig/defaultConfigs")
        // A new process has no SDK runtime yet; the app's deferred init request stays queued.
        sdkField("runtime").set(LXGameSDK, null)
        sdkField("conversionManager").set(LXGameSDK, null)
    }

    @After
    fun releaseSdkGate() {
        // The gate is process-wide: leave it open and empty for the tests that follow.
        val gate = sdkField("initializationGate").get(LXGameSDK)
        gate.javaClass.getDeclaredField("deferred").apply { isAccessible = true }.setBoolean(gate, false)
        (gate.javaClass.getDeclaredField("pending").apply { isAccessible = true }.get(gate) as MutableList<*>).clear()
        sdkField("runtime").set(LXGameSDK, null)
        sdkField("conversionManager").set(LXGameSDK, null)
    }

    /** Whether the SDK has begun initialising (it makes its runtime first). */
    fun sdkStarted() = sdkField("runtime").get(LXGameSDK) != null

    private fun sdkField(name: String) =
        LXGameSDK::class.java.getDeclaredField(name).apply { isAccessible = true }

    fun launch(): ActivityController<LegendSplashActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(LegendSplashActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)

    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(10)
        }
    }

    fun shownViews(): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        val windows = android.view.WindowManagerGlobal.getInstance()
        windows.viewRootNames.forEach { walk(windows.getRootView(it)) }
        return out
    }

    fun hasText(text: String) = shownViews().any { it is TextView && it.text.toString() == text }

    fun click(text: String) {
        val view = shownViews().filterIsInstance<TextView>().lastOrNull { it.text.toString() == text }
            ?: throw AssertionError("no view shows \"$text\"")
        assertTrue(view.performClick()); idle()
    }

    fun clickDescribed(description: String) {
        val view = shownViews().lastOrNull { it.contentDescription?.toString() == description }
            ?: throw AssertionError("no view described \"$description\"")
        assertTrue(view.performClick()); idle()
    }

    /** Taps the link shown as [label] in the consent text. */
    fun clickLink(label: String) {
        val body = shownViews().filterIsInstance<TextView>().last { it.text.contains(label) }
        val text = body.text as Spanned
        val start = text.toString().indexOf(label)
        text.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(body)
        idle()
    }

    /** The document page on show: the html its reader loaded. */
    fun shownDocument(): String? = shownViews().filterIsInstance<WebView>().lastOrNull()
        ?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The main screen as the splash opens it after consent, in focus; the Dart UI runs on its engine. */
    fun openMainScreen(): LegendMainActivity {
        assertTrue(PrivacyConsentStore.saveConsent(RuntimeEnvironment.getApplication()))
        return Robolectric.buildActivity(LegendMainActivity::class.java).setup().windowFocusChanged(true).get().also { idle() }
    }

    /** Sends [method] on [channel] as the Dart UI does. */
    fun dart(method: String, args: Any? = null, channel: String = MAIN_CHANNEL): DartExecutor.Reply =
        FlutterUtil.getCachedEngine().dartExecutor.send(channel, method, args)

    /** Signs a new player in on the SDK's open login panel: quick register, then real name. */
    fun registerThroughPanel() {
        idleUntil { hasText("快速注册") }
        click("快速注册")
        clickDescribed("重新生成账号和密码")
        val agree = shownViews().filterIsInstance<CompoundButton>().last { it.text.toString() == "阅读并同意" }
        if (!agree.isChecked) click("阅读并同意")
        click("快速注册")
        idleUntil { hasText("提交认证") }
        for ((hint, value) in listOf("请输入姓名" to "张三", "请输入身份证号" to "11010519491231002X")) {
            shownViews().filterIsInstance<EditText>().last { it.hint?.toString() == hint }.setText(value)
        }
        click("提交认证")
    }

    /** The game's launch data as the Dart UI passes it, with the game library the build made. */
    fun launchData(): String = JSONObject().put("soPath", File(System.getProperty("java.library.path"), "libcocos2dcpp.so").absolutePath)
        .put("wxAppId", "wx-app").put("agentId", "agent-7").put("stPoint", "st-1").put("tid", 3).toString()

    /**
     * The game screen as the program starts it: Dart prepares the entry login (a new player signs in
     * on the SDK's panel) and launches the game with [data]; [sent] sees the launch intent as sent.
     */
    fun startGame(data: String = launchData(), sent: (Intent) -> Unit = {}): ActivityController<LegendGameActivity> {
        val main = openMainScreen()
        val prepared = dart("prepareGameEntryLogin", mapOf("oemid" to "wanxin", "agentId" to "agent-7", "wxAppId" to "wx-app"))
        registerThroughPanel()
        idleUntil { prepared.isAnswered }
        dart("launchPreparedGame", mapOf("data" to data))
        val intent = nextStarted(main)!!.also(sent)
        return Robolectric.buildActivity(LegendGameActivity::class.java, intent).setup().also { idle() }
    }

    /** What the game's native side printed while [block] ran; [block] sees the calls so far. */
    fun gameCalls(block: (List<String>) -> Unit): List<String> {
        val calls = java.util.Collections.synchronizedList(mutableListOf<String>())
        val original = System.out
        System.setOut(object : PrintStream(original, true) {
            override fun println(x: String?) {
                x?.takeIf { it.startsWith("[game] ") }?.let { calls += it.removePrefix("[game] ") }
                super.println(x)
            }
        })
        try {
            block(calls)
        } finally {
            System.setOut(original)
        }
        return calls.toList()
    }

    companion object {
        const val MAIN_CHANNEL = "com.talrivan.legend/native.to.flutter"
    }
}
