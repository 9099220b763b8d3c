/*
 * Drives PlatformSDK's static entry points the way the game's native side calls them, against a
 * LegendGameActivity started through ShellSupport's startGame. The test then checks what reaches
 * the game, SDKManager's delegates, the log and the system services. The @Before listener records
 * delegate events and the game screen's lifecycle calls in heard as plain strings, so assertions
 * compare against values such as "LOGOUT[]" or "create". gameCalls returns what the game side
 * received while its block ran, and idleUntil waits for a condition after each asynchronous step
 * before the next call goes out. The @After hook takes a started screen down through pause, stop
 * and destroy, so its EventBus registration does not carry into later tests.
 */
package com.talrivan.legend

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.dordavia.sdk.PyzSDK
import com.mobile.game.sdklib.event.PayEvent
import com.mobile.game.sdklib.third.SDKDelegate
import com.mobile.game.sdklib.third.SDKEvent
import com.mobile.game.sdklib.third.SDKManager
import com.talrivan.legend.commonlib.permission.PermissionActionHelper
import com.talrivan.legend.game.activity.LegendGameActivity
import com.talrivan.legend.receiver.BatteryReceiver
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport.Companion.backend
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/** PlatformSDK's entry points, called as the game's C++ calls them, from the started game screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class GameBridgeTest : ShellSupport() {
    /**
     * A getter, so each access reads the application Robolectric set up for the current test
     * rather than one cached from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by start(), and closeGame checks isInitialized so that a test that never started a
     * screen is not torn down.
     */
    private lateinit var controller: ActivityController<LegendGameActivity>
    /**
     * Resolved through controller on every access, so using it before start() throws because the
     * lateinit is still unset.
     */
    private val game get() = controller.get()

    /** What SDKManager's delegates hear: events with their arguments, and the game screen's lifecycle. */
    private val heard = mutableListOf<String>()

    /**
     * Registered under the key bridge-test. An event is stored as its name followed by its
     * argument list, so LOGOUT without arguments becomes "LOGOUT[]" and PAY with o1 becomes
     * "PAY[..., o1, ...]".
     */
    @Before
    fun listenAndStart() {
        SDKManager.getInstance().register("bridge-test", object : SDKDelegate() {
            override fun onEvent(context: Context, event: SDKEvent, vararg args: String) { heard += "$event${args.toList()}" }
            override fun onActivityCreate(activity: Activity, state: Bundle?) = game(activity, "create")
            override fun onActivityStart(activity: Activity) = game(activity, "start")
            override fun onActivityResume(activity: Activity) = game(activity, "resume")
            override fun onActivityPause(activity: Activity) = game(activity, "pause")
            override fun onActivityStop(activity: Activity) = game(activity, "stop")
            override fun onActivityDestroy(activity: Activity) = game(activity, "destroy")
            // Only LegendGameActivity's lifecycle is kept, as lowercase words, so tests can tell
            // these entries from the uppercase event entries by their first character.
            fun game(activity: Activity, call: String) { if (activity is LegendGameActivity) heard += call }
        })
    }

    /**
     * Skipped when the test already destroyed the screen itself, as the lifecycle test does, and
     * when no screen was started.
     */
    @After
    fun closeGame() {
        // A screen left running would still hear the EventBus in later tests.
        if (::controller.isInitialized && !game.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Every test that needs the game screen calls this first. data defaults to launchData's JSON,
     * and tests edit that JSON as a JSONObject to add keys such as accountInfo.
     */
    private fun start(data: String = launchData()) { controller = startGame(data) }

    /**
     * Gives the messages under the plug-in's tag in order. Tests clear ShadowLog first so only
     * their own calls show up.
     */
    private fun pluginLog() = ShadowLog.getLogsForTag("fx-third-talrivan").map { it.msg }

    /** How many images named shot.png went into the shared image collection. */
    private fun savedShots() = shadowOf(game.contentResolver).insertStatements
        .count { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "shot.png" }

    /**
     * Writes three bytes to shot.png in the cache on each call, so a save has a real file to read.
     * savedShots then counts the inserts made under that display name.
     */
    private fun image() = File(game.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun accountCallsReachTheChannelAndTheirResultsTheGame() {
        // Adds accountInfo to the launch JSON so getAccountInfo can be compared with it.
        // getStPoint is expected to give st-1 without any extra key.
        start(JSONObject(launchData()).put("accountInfo", "acc-1").toString())
        assertEquals("acc-1", PlatformSDK.getAccountInfo())
        assertEquals("st-1", PlatformSDK.getStPoint())
        // Each step waits for seen to grow by exactly one before the next call, so the four
        // results line up with the four calls in order.
        val calls = gameCalls { seen ->
            PlatformSDK.channelLogin("", "")
            idleUntil { seen.size == 1 }
            // Switching account goes through the SDK's panel, where a new player registers.
            PlatformSDK.channelSwitchAccount()
            registerThroughPanel()
            idleUntil { seen.size == 2 }
            PlatformSDK.channelLogout()
            idleUntil { seen.size == 3 }
            // The prepared login is spent: the game's next login opens the SDK's panel.
            PlatformSDK.channelLogin("", "")
            registerThroughPanel()
            idleUntil { seen.size == 4 }
        }
        assertEquals(listOf("onChannelLoginResult", "onChannelSwitchAccountResult", "onChannelLogout", "onChannelLoginResult"),
            calls.map { it.substringBefore('(') })
        // Strips the method name and the parentheses, drops empty payloads (the logout carries
        // none) and reads userId from each JSON result. Three payloads with three distinct ids
        // show that each login produced a different user.
        val users = calls.map { it.substringAfter('(').dropLast(1) }.filter { it.isNotEmpty() }.map { JSONObject(it).getString("userId") }
        assertEquals(3, users.distinct().size)
        // The user from the last login must be the SDK's current user.
        assertEquals(LXGameSDK.getCurrentUser()!!.userId, users.last())
        assertTrue("LOGOUT[]" in heard)

        // Cleared so pluginLog holds only what channelExit logs.
        ShadowLog.clear()
        PlatformSDK.channelExit()
        idle()
        // exitApp is logged exactly once, with an empty message.
        assertEquals(listOf("exitApp: "), pluginLog())
    }

    @Test
    fun payGoesThroughTheSdkPanelAndItsOutcomeReachesTheGame() {
        start()
        // The game's verified user is handed over before paying.
        PlatformSDK.channelInitUserInfo(VERIFIED_USER)
        assertEquals("1.2", PlatformSDK.getPaySDKList())
        // No WeChat is installed; the other platforms count as there.
        assertFalse(PlatformSDK.hasPayPlatform(PayPlatformType.WECHAT.value()))
        assertTrue(PlatformSDK.hasPayPlatform(PayPlatformType.ALIPAY.value()))
        // The order has to reach the backend and be marked paid while the payment web page is
        // shown, before the player returns and asks for the result.
        val calls = gameCalls { seen ->
            PlatformSDK.channelPay(PAY)
            // The panel shows PAY's product name and its money of 6 formatted as ¥6.00.
            idleUntil { hasText("确认支付") }
            assertTrue(hasText("60 gems") && hasText("¥6.00"))
            click("确认支付")
            idleUntil { shownViews().any { it is WebView } }
            // Finds the only backend order for this user whose cpOrderId is order-1, which is
            // PAY's orderNo, and sets its status to 2. The query started by the next click then
            // reports code 12 to the game.
            backend.orders().values.single { it.openId == LXGameSDK.getCurrentUser()!!.userId && it.cpOrderId == "order-1" }.status = 2
            click("返回并查询支付结果")
            idleUntil { seen.isNotEmpty() }
        }
        assertEquals(1, calls.size)
        // The call itself is passed as the assertion message, so a failure shows the whole string.
        assertTrue(calls.single(), calls.single().startsWith("onChannelPayResult(12, "))
        // Game screens that other tests left running hear the event too.
        val event = gameCalls { EventBus.getDefault().post(PayEvent(false, "refused")) }
        // Compared as a set because several screens may forward the same call, which would give
        // duplicates.
        assertEquals(setOf("onChannelPayResult(13, refused)"), event.toSet())
    }

    @Test
    fun rolesReachTheSdkAndReportsTheDelegates() {
        start()
        // A current user exists right after start, from the login prepared in the launch data.
        val userId = LXGameSDK.getCurrentUser()!!.userId
        PlatformSDK.channelInitUserInfo(VERIFIED_USER)
        ShadowLog.clear()
        // Scene 0 is reported at role()'s default level 3.
        PlatformSDK.channelSetRoleInfo(role(0))
        // Scene 2 is reported with level 4.
        PlatformSDK.channelSetRoleInfo(role(2, 4))
        // sceneId 7 is not supported, so it is only logged under the PlatformSDK tag and sends no
        // report.
        PlatformSDK.channelSetRoleInfo(role(7))
        // Filtered by openId because the backend may also hold reports for users from other tests.
        val reports = { backend.roleReports().filter { it.optString("openId") == userId } }
        idleUntil { reports().size == 2 }
        // Scene 0 maps to CREATE_ROLE at level 3 and scene 2 to LEVEL_UP at level 4, in the order
        // they were sent.
        assertEquals(listOf("CREATE_ROLE" to 3, "LEVEL_UP" to 4), reports().map { it.getString("event") to it.getInt("level") })
        assertTrue(ShadowLog.getLogsForTag("PlatformSDK").any { it.msg == "channelSetRoleInfo unsupported sceneId=7" })

        // Cleared so heard holds only the report events that follow.
        heard.clear()
        PlatformSDK.reportRegister("r1")
        PlatformSDK.reportLogin("r1")
        PlatformSDK.reportCreateRole("r1")
        // The arguments arrive reordered as pay type, amount, order, channel: alipay, 6, o1,
        // wanxin.
        PlatformSDK.reportPayStart("o1", "6", "wanxin", "alipay")
        // The arguments arrive as count, amount, order, product id, product name: 1, 6, o1,
        // gem-60, 60 gems.
        PlatformSDK.reportServerPaySuccess("o1", "gem-60", "60 gems", "6", 1)
        PlatformSDK.reportEvent("level_up", """{"level":4}""")
        // A JSON array as the event body yields no CUSTOM_EVENT, so only the object form appears
        // in the expected list.
        PlatformSDK.reportEvent("level_up", "[4]")
        assertEquals(listOf("REGISTER[r1]", "LOGIN[r1]", "CREATE_ROLE[r1]", "PAY[alipay, 6, o1, wanxin]",
            "PAY_FINISH_BY_SERVER[1, 6, o1, gem-60, 60 gems]", """CUSTOM_EVENT[level_up, {"level":4}]"""), heard)
    }

    @Test
    fun deviceAndAppGettersAnswerFromTheSystemAndTheLaunch() {
        // Set before start so the screen reads this ANDROID_ID, and both UUID getters then return
        // it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        start()
        // The sticky battery broadcast carries level 45 over scale 200. getBatteryLevel is
        // expected to return the raw 45, not the 22 a percentage would give.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 200)
            .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING))
        idle()
        assertEquals(45, PlatformSDK.getBatteryLevel())
        assertTrue(PlatformSDK.batteryIsCharging())
        // The Robolectric screen has no notch, so the height is 0.
        assertEquals(0, PlatformSDK.getNotchHeight())
        assertFalse(PlatformSDK.isEmulator())
        assertEquals(listOf("device-1", "device-1"), listOf(PlatformSDK.getUUID(), PlatformSDK.getUUID2()))
        assertEquals("phone", PlatformSDK.getDeviceType())
        assertEquals(Build.MODEL, JSONObject(PlatformSDK.getDeviceData()).getString("model"))
        assertTrue(PlatformSDK.getOaid().isNotBlank())
        assertEquals(WebSettings.getDefaultUserAgent(app), PlatformSDK.getWebViewUserAgent())

        val network = app.getSystemService(ConnectivityManager::class.java)
        // Makes a connected Wi-Fi network the active one.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // An RSSI of -50 is expected to map to signal level 4.
        val wifi = WifiInfo.Builder().setRssi(-50).build()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        assertTrue(PlatformSDK.isWifiConnected())
        assertEquals(4, PlatformSDK.getNetSignalLevel())
        // Round trip through the window brightness, compared with a delta of zero.
        PlatformSDK.setMobileBrightness(0.4f)
        assertEquals(0.4f, PlatformSDK.getMobileBrightness(), 0f)
        assertEquals(listOf<Any>(BuildConfig.VERSION_CODE, "Legend", "1001", "com.talrivan.legend.wanxin"), listOf(PlatformSDK.getAppVersion(),
            PlatformSDK.getAppName(), PlatformSDK.getAppID(), PlatformSDK.getAppPackageName()))
    }

    @Test
    fun clipboardImagesAndLinksGoToTheSystem() {
        start()
        PlatformSDK.setPasteboardText("invite-42")
        assertEquals("invite-42", PlatformSDK.getClipboardText())

        // A successful save inserts one row into MediaStore.
        assertTrue(PlatformSDK.saveImageToSystemMedia(image().path))
        assertEquals(1, savedShots())
        // A missing file returns false and inserts nothing, so the count stays at one.
        assertFalse(PlatformSDK.saveImageToSystemMedia(File(game.cacheDir, "none.png").path))

        // nextStartedActivity consumes the intent it returns, so the LoadUrlWithScheme check below
        // sees its own intent.
        assertTrue(PlatformSDK.joinQQGroup("key-9"))
        assertTrue(shadowOf(game).nextStartedActivity.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        // The scheme URL is opened as an ACTION_VIEW intent with the URL unchanged.
        PlatformSDK.LoadUrlWithScheme("weixin://dl/business")
        val link = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "weixin://dl/business", link.action to link.dataString)
    }

    @Test
    fun permissionsAreGrantedOrDeniedAndAfterSettingsTheSaveIsRetried() {
        start()
        // The same shadow records every permission request and every activity started for result
        // on the game screen.
        val screen = shadowOf(game)
        // The system's prompt answers [result] to the last request.
        fun answer(result: Int) = screen.nextStartedActivityForResult.intent.let {
            // Echoes back the names the request asked for, each paired with the same result, in
            // the extras a permission prompt returns.
            val names = it.getStringArrayExtra(PERMISSION_NAMES)!!
            screen.receiveResult(it, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
            idle()
        }
        // Request type 0 asks for RECORD_AUDIO.
        PlatformSDK.requestPermission(0)
        val record = screen.lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), record.requestedPermissions)
        // Granted in the shadow first, so the granted answer agrees with the permission state.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        answer(PERMISSION_GRANTED)
        // Once the permission is granted, asking again starts no new request, and the last
        // recorded request is still the same object.
        PlatformSDK.requestPermission(0)
        assertSame(record, screen.lastRequestedPermission)

        // Denied while the system may still ask again: a notice.
        shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        // Request type 1 asks for WRITE_EXTERNAL_STORAGE.
        PlatformSDK.requestPermission(1)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), screen.lastRequestedPermission.requestedPermissions)
        answer(PERMISSION_DENIED)
        assertTrue(hasText("您拒绝了权限，相关功能将无法使用。"))
        // Dismisses the denial notice.
        click("好的")

        // Denied for good while saving an image: the settings page, and the save once back from it.
        shadowOf(game.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        // The save asks for storage first. With the rationale flag false, the denial counts as
        // permanent and the settings prompt appears.
        PermissionActionHelper.saveImageToSystemMedia(game, image().path)
        answer(PERMISSION_DENIED)
        click("去设置")
        val settings = screen.nextStartedActivityForResult
        // The settings page is the app details page for this package, started with request code
        // 999.
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${app.packageName}", 999),
            listOf(settings.intent.action, settings.intent.dataString, settings.requestCode))
        // Nothing is saved while the settings page is open.
        assertEquals(0, savedShots())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The settings page returns RESULT_CANCELED with no data. The grant made just before lets
        // the retried save insert the image.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, savedShots())
    }

    @Test
    fun delegateForwardsTheLifecycleKeepsTheBarsHiddenAndUndoesItsSetUp() {
        start()
        val bars = game.window.decorView
        // After start the navigation bar is hidden. Clearing the flags and then giving the window
        // focus must set them again.
        assertTrue(bars.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        bars.systemUiVisibility = 0
        controller.windowFocusChanged(true)
        assertTrue(bars.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)

        // The channel SDK runs on this screen, so back goes to it and the game stays.
        ShadowLog.clear()
        // The plug-in logs onBackPressed, and the activity does not finish.
        game.onBackPressed()
        assertFalse(game.isFinishing)
        controller.pause().stop().destroy()
        // Keeps only the plug-in log lines starting with on, which are its lifecycle entries, in
        // order.
        assertEquals(listOf("onBackPressed: ", "onPause: ", "onStop: ", "onDestroy: "), pluginLog().filter { it.startsWith("on") })
        // Lowercase entries are the lifecycle calls recorded by listenAndStart, and they must
        // arrive in full order.
        assertEquals(listOf("create", "start", "resume", "pause", "stop", "destroy"), heard.filter { it[0].isLowerCase() })
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is BatteryReceiver })
        // Reads the private delegate field by reflection to check that it unregistered from
        // EventBus on destroy.
        val delegate = LegendGameActivity::class.java.getDeclaredField("delegate").apply { isAccessible = true }.get(game)
        assertFalse(EventBus.getDefault().isRegistered(delegate))
        // After destroy, PyzSDK no longer takes the back key.
        assertFalse(PyzSDK.getInstance().handlesBackPressed())
    }

    @Test
    fun cloudGameHooksAnswerAsTheCommonBehaviorSays() {
        start()
        // None of the cloud game hooks calls back into the game.
        val calls = gameCalls {
            PlatformSDK.showStartCloudGameView(true, "排队中")
            PlatformSDK.showCloudGameFloatingIcon()
            PlatformSDK.showCloudGameResultMessage("剩余 5 分钟")
            PlatformSDK.dismissCloudGameFloatingIcon()
            PlatformSDK.closeCloudGameDialog()
            idle()
        }
        assertEquals(emptyList<String>(), calls)
        assertFalse(PlatformSDK.canShowCloudFloatingIcon())
        assertFalse(PlatformSDK.useTokenLoginFailureIsOpenLoginGUI())
        // The saved state must carry CLOUD_GAME_FLOAT_KEY as false. The default of true in
        // getBoolean makes a missing key fail the check.
        val state = Bundle().also { controller.saveInstanceState(it) }
        assertFalse(state.getBoolean("CLOUD_GAME_FLOAT_KEY", true))
    }

    private companion object {
        /**
         * Extra key for the permission names, both in the request intent and in the result the
         * test sends back.
         */
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val VERIFIED_USER = """{"user_id":"u1","user_name":"player","access_token":"game-token"}"""
        /**
         * money 6 appears on the panel as ¥6.00, and orderNo order-1 is what the backend records
         * as cpOrderId.
         */
        const val PAY = """{"money":6,"count":1,"productId":"gem-60","productName":"60 gems","productDesc":"60 gems",
            "roleId":"r1","roleName":"Hero","roleLevel":3,"roleVip":1,"serverId":"s1","serverName":"Server 1",
            "orderNo":"order-1","customParam":"c1"}"""

        /**
         * sceneId and roleLevel are added after the base JSON is built, and the level defaults to
         * 3.
         */
        fun role(sceneId: Int, level: Int = 3) = JSONObject("""{"roleId":"r1","roleName":"Hero","roleVip":1,
            "serverId":"s1","serverName":"Server 1","serverCreatedTime":"2024-01-02","createTime":"1700000000",
            "roleUpLevelTime":"1700000100"}""").put("sceneId", sceneId).put("roleLevel", level).toString()
    }
}
