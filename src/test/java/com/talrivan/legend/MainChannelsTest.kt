/*
 * Exercises the main screen's two method channels by sending calls through the cached engine's
 * DartExecutor, the same route the Dart UI takes. Each reply's kind and value are checked.
 * openMainScreen() first saves consent and builds a focused LegendMainActivity; FlutterUtil then
 * holds the engine that every dart() call uses. Side effects are read from AppUtil, a recording
 * SDKDelegate, EventBus, started intents and sent broadcasts. For the exit call, a temporary
 * SecurityManager turns System.exit into a thrown error.
 */
package com.talrivan.legend

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.mobile.game.flutter.FlutterUtil
import com.mobile.game.sdklib.event.DeviceEvent
import com.mobile.game.sdklib.third.SDKDelegate
import com.mobile.game.sdklib.third.SDKManager
import com.talrivan.legend.commonlib.utils.AppUtil
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartExecutor.Reply.Kind.SUCCESS
import io.flutter.plugin.common.MethodCall
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.security.Permission

/** The main screen's two method channels, called as the Dart UI calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class MainChannelsTest : ShellSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val apk: File get() {
        // A new process has no FileProvider roots cached from an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Rewritten on every access, so the install cases always find a three-byte file whatever
        // an earlier test left behind.
        return File(app.filesDir, "update.apk").apply { writeText("apk") }
    }

    @Test
    fun nativeToFlutterAnswersEachMethod() {
        // getDeviceId answers with this ANDROID_ID value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val server = mutableListOf<String>()
        // The delegate records both callbacks in the order they arrive. This lets the test prove
        // the grouping of server data and the single start.
        SDKManager.getInstance().register("recorder", object : SDKDelegate() {
            override fun onGameServerData(group: String, serverId: Int, agentId: Int) { server += "$group/$serverId/$agentId" }
            override fun startInit(activity: android.app.Activity) { server += "start" }
        })
        val main = openMainScreen()
        // Fails with the reply and its error details unless the kind is SUCCESS; otherwise it
        // returns the reply's value.
        fun answer(method: String, args: Any? = null) = dart(method, args).also { assertEquals("$it ${it.errorDetails()}", SUCCESS, it.kind()) }.value()

        // Entry login is supported only for the "wanxin" oemid.
        assertEquals(true, answer("supportsGameEntryLogin", mapOf("oemid" to "wanxin")))
        assertEquals(false, answer("supportsGameEntryLogin", mapOf("oemid" to "other")))
        assertEquals("1001", answer("getFinalTid"))
        assertEquals("2001", answer("getFinalSubPackageId"))
        // The call answers 1 and stores the id in AppUtil.oemId.
        assertEquals(1, answer("uploadOemId", mapOf("oemid" to "wanxin")))
        assertEquals("wanxin", AppUtil.oemId)
        // The flag arrives as the string "1" and is stored as true.
        assertEquals(true, answer("setCanRequestPermission", mapOf("canRequestPermission" to "1")))
        assertTrue(AppUtil.canRequestPermission)
        assertEquals(Build.VERSION.SDK_INT, answer("getAndroidOsVersion"))
        assertEquals("device-1", answer("getDeviceId"))
        assertEquals("", answer("getAbiTypeStr"))
        assertEquals(false, answer("isEmulator"))
        // A DeviceEvent posted on EventBus flips the isEmulator answer. idle() runs the main
        // looper before the second question.
        EventBus.getDefault().post(DeviceEvent(true)); idle()
        assertEquals(true, answer("isEmulator"))
        // Missing values take their defaults; the SDKs start once.
        assertEquals(true, answer("initThirdSDK", mapOf("gameServerId" to 12)))
        assertEquals(true, answer("initThirdSDK", mapOf("gameGroupId" to "g", "gameServerId" to 5, "gameAgentId" to 3)))
        // Trace: the first call has only gameServerId 12, so the group defaults to "0" and the
        // agent to 0, giving "0/12/0", followed by "start". The second call records "g/5/3" but
        // adds no second "start".
        assertEquals(listOf("0/12/0", "start", "g/5/3"), server)

        // The path becomes a FileProvider content URI under the app's provider authority, and it
        // is opened with ACTION_VIEW.
        assertEquals(true, answer("installApp", apk.path))
        val install = nextStarted(main)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.talrivan.legend.wanxin.provider/files/update.apk", install.data.toString())
        // A file that does not exist answers false and starts nothing.
        assertEquals(false, answer("installApp", File(app.filesDir, "missing.apk").path))
        assertNull(nextStarted(main))
        // A method neither channel knows is answered as NOT_IMPLEMENTED, not as an error.
        assertEquals(DartExecutor.Reply.Kind.NOT_IMPLEMENTED, dart("openDoor").kind())

        // exit answers Dart, destroys the engine, then ends the process.
        val exit = DartExecutor.Reply()
        val engine = FlutterUtil.getCachedEngine().dartExecutor
        // checkExit throws to stop the JVM from exiting. checkPermission allows everything else,
        // including the later call that removes this manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ExitCalled()
            override fun checkPermission(perm: Permission) = Unit
        })
        try {
            assertThrows(ExitCalled::class.java) { engine.send(MAIN_CHANNEL, MethodCall("exit", null), exit) }
        } finally {
            // Removed in finally, so nothing that runs later in this JVM runs under the exit trap.
            System.setSecurityManager(null)
        }
        // The reply was already answered true before the exit was attempted.
        assertEquals(true, exit.value())
        assertFalse(FlutterUtil.hasCachedEngine())
    }

    /**
     * Extends Error rather than Exception, so it passes through handlers that catch only Exception
     * on the way out of the channel.
     */
    private class ExitCalled : Error()

    /**
     * Checks the utility channel: device queries, asset reads, APK installs, the chat-group link
     * and the broadcasts that hand off to a game.
     */
    @Test
    fun flutterUtilAnswersAndJumpsToTheGame() {
        val main = openMainScreen()
        fun answer(method: String, args: Any? = null) =
            dart(method, args, "mobile_game_flutter_util").also { assertEquals("$it ${it.errorDetails()}", SUCCESS, it.kind()) }.value()

        /**
         * These are the answers this channel gives in the test environment.
         */
        assertEquals("0::0", answer("getLocation"))
        assertEquals("unknown", answer("getUuidForDevice"))
        assertEquals("02:00:00:00:00:12", answer("getMacAddress"))
        assertEquals(false, answer("isEmulator"))
        /**
         * readAssetsFile returns the asset's text, or an empty string when the asset is absent.
         */
        assertTrue((answer("readAssetsFile", "config.json") as String).contains("\"subPackageId\": \"2001\""))
        assertEquals("", answer("readAssetsFile", "missing.json"))

        /**
         * The application's shadow sees the activities and broadcasts started from the application
         * context.
         */
        val started = shadowOf(app)
        assertEquals(true, answer("installApp", apk.path))
        assertEquals("content://com.talrivan.legend.wanxin.provider/files/update.apk", started.nextStartedActivity.data.toString())
        assertEquals(false, answer("installApp", "/nowhere.apk"))
        // An installed chat app views the group link; a start that no activity takes fails.
        val chat = ComponentName("com.example.chat", "com.example.chat.JumpActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(chat)
            addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mqqopensdkapi")
            })
        }
        /**
         * With checking on, a start that no activity resolves throws. The registered filter for
         * the mqqopensdkapi scheme lets the group link resolve. Checking is turned off again right
         * after.
         */
        started.checkActivities(true)
        assertEquals(true, answer("joinQQGroup", """{"qqKey":"key-1"}"""))
        started.checkActivities(false)
        assertTrue(started.nextStartedActivity.data.toString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        /**
         * Data without a qqKey answers false.
         */
        assertEquals(false, answer("joinQQGroup", "{}"))

        // Another game type goes out as jumpToDMSGame, which nothing here receives.
        answer("jumpToGame", mapOf("data" to launchData(), "gameType" to "dms")); idle()
        /**
         * The dms case still sends a broadcast, but the main screen starts nothing from it.
         */
        assertEquals("jumpToDMSGame", started.broadcastIntents.last().action)
        assertNull(nextStarted(main))
        // The legend game's broadcast reaches the main screen, which starts the game with the data.
        assertEquals("", answer("jumpToGame", mapOf("data" to launchData(), "gameType" to "legend"))); idle()
        assertEquals("jumpToSTGame", started.broadcastIntents.last().action)
        val game = nextStarted(main)!!
        assertEquals("com.talrivan.legend.game.activity.LegendGameActivity", game.component!!.className)
        /**
         * The launch data arrives unchanged as the jsonData extra; its stPoint "st-1" comes from
         * launchData().
         */
        assertEquals("st-1", JSONObject(game.getStringExtra("jsonData")!!).getString("stPoint"))
        /**
         * The main screen finishes once it has started the game.
         */
        assertTrue(main.isFinishing)
    }
}
