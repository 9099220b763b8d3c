/*
 * Checks three pieces the game bridge relies on, each in isolation. The first is the values
 * BatteryReceiver passes to its callback. The second is how PermissionUtil assigns request codes
 * and keeps track of results. The third is GameLaunchLoginHandoff, which holds a login passed at
 * launch and gives it to the game's next login request once the channel has initialised. The
 * handoff test reuses one handoff through several initialize calls, so got and logins keep
 * counting across every case.
 */
package com.talrivan.legend

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.BatteryManager
import android.os.Looper
import com.dordavia.sdk.PyzSDK
import com.dordavia.sdk.SDKCode
import com.talrivan.legend.commonlib.permission.IPermissionCallBack
import com.talrivan.legend.commonlib.permission.PermissionUtil
import com.talrivan.legend.delegate.GameLaunchLoginHandoff
import com.talrivan.legend.receiver.BatteryReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The rules the game bridge rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class GameBridgeRulesTest : ShellSupport() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun batteryPassesTheRawLevelAndCountsAFullBatteryAsCharging() {
        val got = mutableListOf<String>()
        // Records each broadcast as level/scale followed by the charging flag.
        val receiver = BatteryReceiver { level, scale, charging -> got += "$level/$scale $charging" }
        for (status in listOf(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL,
                BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
            // Level 90 of scale 200 is passed on unscaled, not as 45 percent.
            receiver.onReceive(app, Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 200).putExtra("status", status))
        }
        // FULL counts as charging just as CHARGING does; DISCHARGING and NOT_CHARGING do not.
        assertEquals(listOf("90/200 true", "90/200 true", "90/200 false", "90/200 false"), got)
    }

    @Test
    fun eachPermissionRequestHasItsOwnCodeAndItsResultCountsOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val got = mutableListOf<String>()
        // The four text arguments are empty strings; only the permission and the callback matter
        // here.
        fun ask(permission: String) = PermissionUtil.requestPermissionWithLogic(activity, permission, "", "", "", "",
            object : IPermissionCallBack {
                override fun onGranted() { got += "granted $permission" }
                override fun onDenied() { got += "denied $permission" }
                override fun onDeniedForever() { got += "forever $permission" }
            })
        // Request code of the last runtime permission request that the activity made.
        fun codeOf() = shadowOf(activity).lastRequestedPermission.requestCode
        ask(RECORD_AUDIO)
        val record = codeOf()
        ask(WRITE_EXTERNAL_STORAGE)
        // The second request gets the next code, so each result can be matched to its own request.
        assertEquals(record + 1, codeOf())
        PermissionUtil.onRequestPermissionsResult(record + 1, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED), activity)
        // A repeated result for the same code is ignored, so only one grant is recorded.
        PermissionUtil.onRequestPermissionsResult(record + 1, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED), activity)
        // An interrupted prompt answers with empty arrays: a denial.
        PermissionUtil.onRequestPermissionsResult(record, arrayOf(), intArrayOf(), activity)
        // A return from the app settings screen with no grants reports nothing further for
        // RECORD_AUDIO.
        PermissionUtil.onRequestPermissionsResult(PermissionUtil.REQUEST_CODE_APP_SETTINGS, arrayOf(RECORD_AUDIO), intArrayOf(), activity)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Once the permission is granted, asking again reports granted without making a new
        // request, so the last code is unchanged.
        ask(RECORD_AUDIO)
        assertEquals(record + 1, codeOf())
        assertEquals(listOf("granted $WRITE_EXTERNAL_STORAGE", "denied $RECORD_AUDIO", "granted $RECORD_AUDIO"), got)
    }

    @Test
    fun handoffGivesTheHeldLoginOnceTheChannelIsReadyAndOtherwiseItsFailureOrTheRealLogin() {
        val owner = Robolectric.buildActivity(Activity::class.java).setup().get()
        // PyzSDK is initialised on the owner activity first, with empty parameters.
        PyzSDK.getInstance().init(owner, "{}")
        val held = """{"platformName":"wanxin","userId":"u1"}"""
        val got = mutableListOf<String>()
        var logins = 0
        val handoff = GameLaunchLoginHandoff()
        // Each request either hands over a login, recorded as its userId or else the raw text, or
        // starts a real login; idle then lets any posted work run.
        fun ask() { handoff.request({ got += JSONObject(it).optString("userId", it) }) { logins++ }; idle() }
        fun launch(login: String?) = handoff.initialize(owner, login)

        launch(held)
        ask()
        // Before the channel has initialised, the held login is not given out.
        assertEquals(listOf<String>(), got)
        // The handoff does not consume the init event.
        assertFalse(handoff.handleEvent(SDKCode.CODE_INIT_SUCCESS, ""))
        idle()
        // The SDK's own answer to the launch login is swallowed; after that, logins are the SDK's.
        assertTrue(handoff.handleEvent(SDKCode.CODE_LOGIN_SUCCESS, held))
        ask()
        // Only the first login success that matches the held login is swallowed.
        assertFalse(handoff.handleEvent(SDKCode.CODE_LOGIN_SUCCESS, held))
        // The held login reached the game once, and one real login was started.
        assertEquals(listOf("u1") to 1, got to logins)

        // A channel other than the launch's, or no init within 30 s, fails the login.
        launch("""{"platformName":"other"}""")
        handoff.handleEvent(SDKCode.CODE_INIT_SUCCESS, "")
        ask()
        launch(held)
        ask()
        // Advancing the main looper by 30 s without an init event fails the pending request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Both failures reach the game as JSON with an empty userId.
        assertEquals(listOf("u1", "", ""), got)

        // A logout drops the held login; without one, or for a finished screen, nothing is held.
        launch(held)
        // The logout drops the login held by this launch.
        handoff.handleEvent(SDKCode.CODE_LOGOUT_SUCCESS, "")
        handoff.handleEvent(SDKCode.CODE_INIT_SUCCESS, "")
        ask()
        // Launch data without a platformName holds nothing.
        launch("""{"userId":"u1"}""")
        ask()
        launch(held)
        // A finished owner screen leaves nothing to hand over either.
        owner.finish()
        ask()
        // None of the last three launches delivered a login, and their requests started two more
        // real logins between them.
        assertEquals(listOf("u1", "", "") to 3, got to logins)
    }
}
