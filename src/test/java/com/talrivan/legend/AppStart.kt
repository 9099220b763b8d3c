/*
 * Walks the whole first start in one test: consent dialog, policy page, refusal reminder, consent,
 * main screen, Dart channel calls, SDK init, login panel, and finally the game screen. Each step
 * is logged through say, and screenshot is called once a screen has settled. Every step waits on
 * the one before it through idle, idleUntil or the next started intent, so the steps cannot be
 * reordered. The shot counter numbers the PNGs so that their file names sort in the order they
 * were taken.
 */
package com.talrivan.legend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.WindowManager
import com.mobile.game.acivity.LegendMainActivity
import com.mobile.game.flutter.FlutterUtil
import com.talrivan.legend.commonlib.utils.DeviceUtil
import com.talrivan.legend.game.activity.LegendGameActivity
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.api.AuthState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: runs the app from the manifest's launcher activity as a user starts it for
 * the first time, playing only the host's part (the system, the user's taps, the Dart UI's channel
 * calls, the game's C++ calls) through the main screen, the SDK's login panel and into the game,
 * prints what happens and saves a screenshot of each screen under target/app-start/.
 * Not part of the normal suite: `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "w800dp-h450dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : ShellSupport() {
    /**
     * Resolved against the working directory; mkdirs creates the folder on first use.
     */
    private val shots = File("target/app-start").apply { mkdirs() }
    /**
     * Incremented before each save, so the first file is 01-splash-consent.png.
     */
    private var shot = 0

    private fun say(line: String) = println("[start] $line")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Reads the channel config and the SDK auth state right after the Application has started,
        // before any activity exists.
        say("application ${app.javaClass.name} started; channel config subAgentId=" +
            "${com.mobile.game.core.Config.getInstance().subAgentId} subPackageId=" +
            "${com.mobile.game.core.Config.getInstance().subPackageId}; SDK auth ${LXGameSDK.getAuthState()} (deferred until consent)")
        // The device's settings, which the OAID service reads.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")

        // The launcher activity as the manifest starts it; its first visible text is the consent
        // dialog.
        val splash = launch().get()
        say("launcher ${splash.javaClass.simpleName} is showing; consent dialog: ${visibleTexts().take(1)}")
        screenshot("splash-consent")

        // Opens the policy link; the log pulls the first h1 title out of the loaded HTML, or
        // prints null when there is none.
        clickLink("《用户隐私政策》")
        say("tapped 《用户隐私政策》: document page open with " +
            Regex("<h1>(.*?)</h1>").find(shownDocument().orEmpty())?.groupValues?.get(1) +
            " (Robolectric's WebView keeps the page but draws nothing, so its screenshot shows the empty card)")
        screenshot("privacy-policy")
        clickDescribed("关闭协议全文")
        // Refusing shows a reminder rather than ending the start, and its 查看协议 button reopens the
        // agreement.
        click("拒 绝")
        say("tapped 拒绝: ${visibleTexts().take(1)}")
        screenshot("reminder")
        click("查看协议")
        clickDescribed("关闭协议全文")
        say("viewed the protocol and closed it: back to ${visibleTexts().take(1)}")

        // Consent finishes the splash and yields the main screen's intent; the non-null assertion
        // fails the test if no intent was started.
        click("同 意")
        val next = nextStarted(splash)!!
        say("tapped 同意: consent saved, splash finishing=${splash.isFinishing}, starting ${next.component!!.shortClassName}")
        // The system gives the new screen's window the focus.
        val mainScreen = Robolectric.buildActivity(LegendMainActivity::class.java, next).setup().windowFocusChanged(true)
        val main = mainScreen.get()
        idle()
        say("main screen ${main.javaClass.simpleName} is showing the Flutter view on engine ${FlutterUtil.kFlutterEngineId}")
        screenshot("main")

        // Same arguments as AppOaidTest; the reply's kind and value are logged together with the
        // OAID it set.
        val init = dart("initThirdSDK",
            mapOf("gameGroupId" to "1", "gameServerId" to 12, "gameAgentId" to 3))
        idle()
        say("Dart called initThirdSDK -> ${init.kind()} ${init.value()}; OAID ${DeviceUtil.getOaid()}")
        // Three channel calls without arguments, whose replies are only logged.
        for (method in listOf("getFinalTid", "getFinalSubPackageId", "getAndroidOsVersion")) {
            val reply = dart(method)
            say("Dart called $method -> ${reply.kind()} ${reply.value()}")
        }
        // SDK init reaches the backend asynchronously, so this waits, with a 15_000 limit, for the
        // auth state to leave UNINITIALIZED.
        idleUntil(15_000) { LXGameSDK.getAuthState() != AuthState.UNINITIALIZED }
        say("SDK initialised against the backend: auth ${LXGameSDK.getAuthState()}")
        screenshot("main-after-init")

        // The reply to prepareGameEntryLogin stays open until the player signs in, so the test
        // first waits for the panel's quick-register text, then registers, then waits for the
        // answer.
        val prepare = dart("prepareGameEntryLogin",
            mapOf("oemid" to "wanxin", "agentId" to "agent-7", "wxAppId" to "wx-app"))
        idleUntil { hasText("快速注册") }
        say("Dart called prepareGameEntryLogin for oemid wanxin: the SDK's login panel is open")
        screenshot("sdk-login")
        registerThroughPanel()
        idleUntil { prepare.isAnswered }
        say("signed in as a new player (quick register, real name): ${LXGameSDK.getCurrentUser()?.userId} -> ${prepare.kind()} ${prepare.value()}")
        // launchPreparedGame starts the game screen; the intent carries the launch data as the
        // jsonData extra, whose keys are logged.
        val launch = dart("launchPreparedGame", mapOf("data" to launchData()))
        val start = nextStarted(main)!!
        say("Dart called launchPreparedGame -> ${launch.kind()} ${launch.value()}; starting ${start.component!!.shortClassName} " +
            "with launch data ${org.json.JSONObject(start.getStringExtra("jsonData")!!).keys().asSequence().toList()}; main finishing=${main.isFinishing}")
        // gameCalls collects the calls the game receives while the block runs; the block ends once
        // at least one call has arrived.
        val calls = gameCalls { seen ->
            val game = Robolectric.buildActivity(LegendGameActivity::class.java, start).setup().get()
            // The main screen is torn down only after the game screen is set up, as the system
            // does after the switch.
            mainScreen.pause().stop().destroy()
            idle()
            say("game screen ${game.javaClass.simpleName} is showing: soPath loaded, stPoint ${PlatformSDK.getStPoint()}, " +
                "PyzSDK on the game with AgentID ${com.dordavia.sdk.PyzSDK.getInstance().sdkParams.getString("AgentID")}, " +
                "engine ready ${game.isGameEngineReadyForEvents}")
            screenshot("game")
            say("the game's C++ calls PlatformSDK.channelLogin")
            // Empty arguments, as the C++ side passes them here; the login prepared earlier
            // answers the call.
            PlatformSDK.channelLogin("", "")
            idleUntil { seen.isNotEmpty() }
        }
        // Only method names are logged, and the absent quick-register text shows that no second
        // login panel opened.
        say("the game received ${calls.map { it.substringBefore('(') }} with the prepared login, no second panel: ${!hasText("快速注册")}")
        say("screenshots in ${shots.absolutePath}")
    }

    /**
     * Text views among shownViews with their text, dropping blank ones.
     */
    private fun visibleTexts() = shownViews().filterIsInstance<android.widget.TextView>()
        .map { it.text.toString() }.filter { it.isNotBlank() }

    /** Draws the activity's window and every window over it (dialogs) into one PNG. */
    private fun screenshot(name: String) {
        idle()
        val windows = android.view.WindowManagerGlobal.getInstance()
        // Every attached root view that is shown: the activity window plus any dialog windows.
        val roots = windows.viewRootNames.map { windows.getRootView(it) }.filter { it.isShown }
        // The first shown root is taken as the activity window, and its size sets the bitmap size.
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Black backdrop for areas that no window covers.
        canvas.drawColor(Color.BLACK)
        for (root in roots) {
            val params = root.layoutParams as? WindowManager.LayoutParams
            // A window with FLAG_DIM_BEHIND dims everything drawn so far; for example, a dimAmount
            // of 0.6 gives alpha 153.
            if (root !== base && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            // Other windows are centred on the base window: a 400 px wide dialog on an 800 px base
            // is shifted right by 200.
            if (root !== base) canvas.translate((base.width - root.width) / 2f, (base.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        // A two-digit index before the name, for example 03-reminder.png.
        val file = File(shots, "%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("screenshot ${file.path} (${bitmap.width}x${bitmap.height})")
    }
}
