package com.talrivan.legend

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.mobile.game.acivity.LegendMainActivity
import com.mobile.game.flutter.FlutterUtil
import com.mobile.game.splash.LegendSplashActivity
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore
import com.talrivan.legend.game.activity.LegendGameActivity
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.Screen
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

/**
 * Starts the app as the launcher does, under the real Application, against the SDK's backend
 * stand-in; walks every window for the views the user sees.
 */
abstract class ShellSupport : Screen {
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
    fun gameCalls(block: (List<String>) -> Unit): List<String> = printed("[game] ", block)

    companion object {
        const val MAIN_CHANNEL = "com.talrivan.legend/native.to.flutter"
    }
}
