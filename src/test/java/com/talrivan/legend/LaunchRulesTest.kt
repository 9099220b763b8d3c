/*
 * Checks the rules under the pre-login and the hand-off without the main screen. It covers
 * LaunchLoginTicket's begin, save, handoff and claim order, and GameLaunchLogin acting only once
 * both a login request and the init outcome are in. It also covers EntryLoginCoordinator's
 * timeouts and its checks on the SDK's login result. Before each test the plug-in's initState is
 * reset to PENDING by reflection, so every coordinator starts as in a new process and gets SDK
 * answers only when they are fed in through PyzSDK.onResult.
 */
package com.talrivan.legend

import android.app.Activity
import android.os.Looper
import com.dordavia.sdk.PyzSDK
import com.dordavia.sdk.SDKCode
import com.lanneza.third.fx.lianyun.ThirdGameApplication
import com.mobile.game.prelogin.EntryLoginCoordinator
import com.talrivan.legend.commonlib.sdk.LaunchLoginTicket
import com.talrivan.legend.delegate.GameLaunchLogin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The rules the pre-login and the hand-off rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class LaunchRulesTest : ShellSupport() {
    @Test
    fun ticketGoesThroughSaveHandoffAndClaimInThatOrder() {
        val ticket = LaunchLoginTicket.begin("wanxin")
        // Nothing can be handed off until a login is saved.
        assertNull(LaunchLoginTicket.handoff(ticket))
        // A save is accepted only for the current ticket, and only once.
        assertFalse(LaunchLoginTicket.save("forged", "login"))
        assertTrue(LaunchLoginTicket.save(ticket, "login"))
        assertFalse(LaunchLoginTicket.save(ticket, "other"))
        // Claiming before the handoff fails even when the channel and login match.
        assertNull(LaunchLoginTicket.claim(ticket, "wanxin", "login"))
        assertEquals("login", LaunchLoginTicket.handoff(ticket))
        assertNull(LaunchLoginTicket.handoff(ticket))
        // A wrong channel or a wrong login fails without using up the ticket, since the correct
        // claim after them still succeeds.
        assertNull(LaunchLoginTicket.claim(ticket, "other", "login"))
        assertNull(LaunchLoginTicket.claim(ticket, "wanxin", "forged"))
        assertEquals("login", LaunchLoginTicket.claim(ticket, "wanxin", "login"))
        // A second claim gives nothing.
        assertNull(LaunchLoginTicket.claim(ticket, "wanxin", "login"))
        // A new attempt replaces the ticket.
        val old = LaunchLoginTicket.begin("wanxin")
        LaunchLoginTicket.begin("wanxin")
        assertFalse(LaunchLoginTicket.save(old, "login"))
    }

    @Test
    fun gameLaunchLoginActsOnceRequestAndInitOutcomeAreBothIn() {
        val got = mutableListOf<String>()
        var logins = 0
        // The first argument is the held login and the second is the answer given when init fails.
        GameLaunchLogin("held", "failure").apply {
            request({ got += it }) { logins++ }
            // Neither request is answered before init. After init only the first gets the held
            // login, and the second never gets an answer.
            request({ got += "second $it" }) { logins++ }
            assertEquals(emptyList<String>(), got)
            initialized(true)
            // The first outcome decides, and the later false changes nothing.
            initialized(false)
            assertEquals(listOf("held"), got)
            // The held login is used once; the next request runs the SDK's login.
            request({ got += it }) { logins++ }
            assertFalse(suppressBootstrapLogin())
        }
        // A failed init answers the request with the failure value.
        GameLaunchLogin("held", "failure").apply { initialized(false); request({ got += it }) { logins++ } }
        // invalidate drops the held login, so even after a good init the request runs the SDK's
        // login, which makes logins 2.
        GameLaunchLogin("held", "failure").apply { invalidate(); initialized(true); request({ got += it }) { logins++ } }
        assertEquals(listOf("held", "failure"), got)
        assertEquals(2, logins)
    }

    @Before
    fun newProcess() {
        // A new process: the plug-in has not seen the SDK initialise (it waits for consent here).
        val state = ThirdGameApplication::class.java.getDeclaredField("initState").apply { isAccessible = true }
        // Finds the enum constant named PENDING and sets the static field to it.
        state.set(null, state.type.enumConstants.first { (it as Enum<*>).name == "PENDING" })
    }

    /** The coordinator on a screen whose SDK (held until consent) never answers by itself. */
    private val entry by lazy { EntryLoginCoordinator(Robolectric.buildActivity(Activity::class.java).setup().get()) }
    /**
     * Holds the status and the message joined by a space, so an empty message leaves "success ".
     */
    private var outcome = ""

    /**
     * Prepares the wanxin channel with an empty JSON config.
     */
    private fun prepare(force: Boolean = false) = entry.prepare("wanxin", "{}", force) { status, message -> outcome = "$status $message" }

    /**
     * Moves the main looper's clock forward by the given seconds, running the tasks due in that
     * time.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A successful wanxin login result. Each change overwrites one key, so a test can break a
     * single field.
     */
    private fun login(vararg changes: Pair<String, Any>) = JSONObject("""{"success":"1","userId":"u1","appId":"a",
        "userName":"n","userToken":"t","platformName":"wanxin","error":"","thirddata":""}""")
        .apply { changes.forEach { (key, value) -> put(key, value) } }.toString()

    /**
     * Clears outcome so a prepare that never answers leaves it empty instead of showing the last
     * result.
     */
    private fun answer(code: SDKCode, result: String): String {
        outcome = ""
        prepare()
        PyzSDK.getInstance().onResult(code, result)
        idle()
        return outcome
    }

    @Test
    fun coordinatorTimesOutInitAndLogout() {
        prepare()
        // Init has 30 seconds: nothing is reported at 29, and the failure comes at 30.
        pass(29)
        assertEquals("", outcome)
        pass(1)
        assertEquals("failed SDK 初始化超时，请重试", outcome)

        assertEquals("success ", answer(SDKCode.CODE_LOGIN_SUCCESS, login()))
        // A forced prepare logs out first, and outcome keeps the earlier success until the logout
        // times out after 15 seconds.
        prepare(force = true)
        // The logout goes unanswered: another screen has taken the SDK over meanwhile.
        PyzSDK.getInstance().init(Robolectric.buildActivity(Activity::class.java).setup().get(), "{}")
        PyzSDK.getInstance().onResult(SDKCode.CODE_INIT_SUCCESS, "")
        pass(14)
        assertEquals("success ", outcome)
        pass(1)
        assertEquals("failed SDK 退出登录超时，请重试", outcome)
    }

    @Test
    fun coordinatorSavesOnlyAWellFormedLoginOfItsChannel() {
        val invalid = "failed SDK 登录结果无效，请重试"
        // Rejected: a login from another platform.
        assertEquals(invalid, answer(SDKCode.CODE_LOGIN_SUCCESS, login("platformName" to "other")))
        // Rejected: success is not "1".
        assertEquals(invalid, answer(SDKCode.CODE_LOGIN_SUCCESS, login("success" to "0")))
        // Rejected: the token is blank.
        assertEquals(invalid, answer(SDKCode.CODE_LOGIN_SUCCESS, login("userToken" to " ")))
        // Rejected: thirddata is not a string.
        assertEquals(invalid, answer(SDKCode.CODE_LOGIN_SUCCESS, login("thirddata" to 1)))
        // Rejected: the result is not JSON.
        assertEquals(invalid, answer(SDKCode.CODE_LOGIN_SUCCESS, "not json"))
        // Only this error text counts as cancelled, and any other login error is a failure.
        assertEquals("cancelled ", answer(SDKCode.CODE_LOGIN_FAIL, """{"error":"SDK login cancelled"}"""))
        assertEquals("failed SDK 登录失败，请重试", answer(SDKCode.CODE_LOGIN_FAIL, """{"error":"denied"}"""))
        assertEquals("failed SDK 初始化失败，请重试", answer(SDKCode.CODE_INIT_FAIL, ""))

        assertEquals("success ", answer(SDKCode.CODE_LOGIN_SUCCESS, login()))
        // prepareLaunch adds the saved login as launchSdkLoginResult to the JSON it is given.
        assertEquals(login(), JSONObject(entry.prepareLaunch("""{"soPath":"x"}""")).getString("launchSdkLoginResult"))
        // A second call, here with an empty JSON object, throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { entry.prepareLaunch("{}") }
    }
}
