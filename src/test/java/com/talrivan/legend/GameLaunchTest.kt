/*
 * Tests the pre-login that the main screen runs through the channel SDK over Dart calls, and the
 * hand-off of its result into LegendGameActivity. Tests call Dart methods by name with dart(),
 * wait with idleUntil, and act on the SDK's panel through ShellSupport helpers such as
 * registerThroughPanel, quickRegister and signIn. A successful prepare leaves a login that
 * launchPreparedGame puts into the game intent's jsonData as launchSdkLoginResult. Either
 * STGameData or the game's first channelLogin then takes that login, and only once.
 */
package com.talrivan.legend

import android.content.Intent
import android.view.KeyEvent
import com.dordavia.sdk.PyzSDK
import com.talrivan.legend.game.activity.LegendGameActivity
import com.talrivan.legend.gamedata.STGameData
import com.talrivan.sdk.LXGameSDK
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pre-login through the channel SDK from the main screen, and the hand-off into the game. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LegendWanxinApplication::class, qualifiers = "land")
class GameLaunchTest : ShellSupport() {
    /**
     * The arguments for a normal prepare on the wanxin channel. Tests add forceLogin to them or
     * pass another oemid.
     */
    private val entry = mapOf("oemid" to "wanxin", "agentId" to "agent-7", "wxAppId" to "wx-app")

    /** Dart's prepareGameEntryLogin, with a new player signing in on the SDK's panel. */
    private fun prepareSignedIn(args: Map<String, Any> = entry): Any? {
        // The reply is answered only after registration on the panel finishes, so the wait comes
        // after the panel step.
        val reply = prepare(args)
        registerThroughPanel()
        idleUntil { reply.isAnswered }
        return reply.value()
    }

    /**
     * Returns the pending reply without touching the panel, so callers decide whether to answer
     * the panel or cancel.
     */
    private fun prepare(args: Map<String, Any> = entry) = dart("prepareGameEntryLogin", args)

    @Test
    fun prepareSignsInOnTheSdkPanelAndForceLoginLogsOutFirst() {
        openMainScreen()
        // Success carries an empty message.
        assertEquals(mapOf("status" to "success", "message" to ""), prepareSignedIn())
        val first = LXGameSDK.getCurrentUser()!!.userId
        // Without forceLogin the next prepare would reuse the session; with it the panel opens again.
        assertEquals(mapOf("status" to "success", "message" to ""), prepareSignedIn(entry + ("forceLogin" to true)))
        // The forced prepare registers another player on the panel, so the user id changes.
        assertNotEquals(first, LXGameSDK.getCurrentUser()!!.userId)
    }

    @Test
    fun prepareIsCancelledOnThePanelOrByDartAndNotRequiredForOtherChannels() {
        val main = openMainScreen()
        // An oemid other than wanxin answers notRequired.
        assertEquals(mapOf("status" to "notRequired", "message" to ""), prepare(mapOf("oemid" to "other")).value())
        val closed = prepare()
        idleUntil { hasText("快速注册") }
        // The player backs out of the panel.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) main.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        // The back key reaches the main screen as a down and up pair, which closes the panel and
        // answers the prepare with cancelled.
        idleUntil { closed.isAnswered }
        assertEquals(mapOf("status" to "cancelled", "message" to ""), closed.value())

        val pending = prepare()
        idleUntil { hasText("快速注册") }
        // While one prepare waits on the panel, a second is refused as failed with a message, and
        // the first stays pending.
        assertEquals(mapOf("status" to "failed", "message" to "正在登录，请勿重复操作"), prepare().value())
        // cancelGameEntryLogin returns true and answers the pending prepare with cancelled.
        assertEquals(true, dart("cancelGameEntryLogin").value())
        assertEquals(mapOf("status" to "cancelled", "message" to ""), pending.value())
    }

    @Test
    fun launchPreparedGameStartsTheGameWithTheClaimedLogin() {
        val main = openMainScreen()
        val refused = dart("launchPreparedGame", mapOf("data" to launchData()))
        // Without a prepared login the launch fails with ENTRY_LOGIN_INVALID and starts nothing.
        assertEquals("ENTRY_LOGIN_INVALID", refused.errorCode())
        assertNull(nextStarted(main))

        val first = prepare()
        // The first prepare registers a new account and passes identity verification. The account
        // and password it returns are used for the forced sign-in below.
        val (account, password) = quickRegister()
        verifyIdentity()
        idleUntil { first.isAnswered }
        // The player signs in again: a wrong password leaves the panel open for the right one.
        val reply = prepare(entry + ("forceLogin" to true))
        idleUntil { hasText("登录游戏") }
        signIn(account, "wrong-pass")
        idleUntil { hasText("账号或密码错误") }
        signIn(account, password)
        idleUntil { reply.isAnswered }
        assertEquals(mapOf("status" to "success", "message" to ""), reply.value())
        assertEquals(true, dart("launchPreparedGame", mapOf("data" to launchData())).value())
        val intent = nextStarted(main)!!
        assertEquals(LegendGameActivity::class.java.name, intent.component!!.className)
        // The game starts in a new task, and the main screen finishes.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // These extras come from the build's product settings, not from the launch data.
        assertEquals(listOf("legend", "legend-product-key", "1001"),
            listOf("productCode", "productKey", "appId").map { intent.getStringExtra(it) })
        assertTrue(main.isFinishing)
        val data = JSONObject(intent.getStringExtra("jsonData")!!)
        val login = JSONObject(data.getString("launchSdkLoginResult"))
        assertEquals(LXGameSDK.getCurrentUser()!!.userId, login.getString("userId"))
        assertEquals("wanxin", data.getString("launchSdkLoginChannel"))
        // The game's data claims the ticket once; the hand-off keys do not reach the game.
        val game = STGameData().apply { init(Intent(intent)) }
        assertEquals(data.getString("launchSdkLoginResult"), game.takeLaunchSdkLoginResult())
        assertNull(STGameData().apply { init(Intent(intent)) }.takeLaunchSdkLoginResult())
    }

    @Test
    fun gameActivityHandsThePreparedLoginToTheGamesFirstLogin() {
        lateinit var login: String
        // startGame's block sees the launch intent and keeps its login result for the comparison
        // below.
        val game = startGame { login = JSONObject(it.getStringExtra("jsonData")!!).getString("launchSdkLoginResult") }.get()
        val calls = gameCalls { seen ->
            PlatformSDK.channelLogin("", "")
            idleUntil { seen.isNotEmpty() }
        }
        assertEquals("st-1", PlatformSDK.getStPoint())
        // PyzSDK now runs on the game screen and carries AgentID agent-7, the same value entry
        // passes as agentId.
        assertSame(game, PyzSDK.getInstance().context)
        assertEquals("agent-7", PyzSDK.getInstance().sdkParams.getString("AgentID"))
        assertTrue(game.isGameEngineReadyForEvents)
        assertEquals(listOf("onChannelLoginResult($login)"), calls)
        assertFalse(hasText("快速注册"))
    }
}
