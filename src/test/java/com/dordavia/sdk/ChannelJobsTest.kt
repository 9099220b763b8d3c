/*
 * Exercises the wanxin channel end to end under Robolectric: each test drives PyzSDK, PyzUser,
 * PyzPay or WanxinEntryLoginAdapter, then checks the codes collected in results, the login JSON,
 * the role reports sent for a user, or the panel's texts. Results and reports arrive
 * asynchronously, so tests wait with idleUntil or awaitResult before asserting.
 */
package com.dordavia.sdk

import android.app.Activity
import com.dordavia.sdk.components.PyzPay
import com.dordavia.sdk.components.PyzUser
import com.dordavia.sdk.wanxin.WanxinEntryLoginAdapter
import com.talrivan.legend.commonlib.utils.DeviceUtil
import com.talrivan.sdk.LXGameSDK
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest : ChannelTestSupport() {
    @Test
    fun initReportsSuccessWithTheChannelAndTheGameParameters() {
        // This test never calls init, so the first recorded result has to be the init outcome from
        // the shared setup.
        assertEquals(SDKCode.CODE_INIT_SUCCESS, results.first().first)
        assertEquals("wanxin", PyzSDK.getInstance().sdkParams.getString("PLAT"))
        assertEquals("agent-7", PyzSDK.getInstance().sdkParams.getString("AgentID"))
        // The channel's info carries the device's OAID, which the app keeps too.
        idleUntil { PyzUser.getInstance().sdkInfo.isNotEmpty() }
        val oaid = JSONObject(PyzUser.getInstance().sdkInfo).getString("oaid")
        assertTrue(oaid.isNotBlank())
        assertEquals(oaid, DeviceUtil.getOaid())
    }

    @Test
    fun loginThroughTheSdkPanelGivesTheLoginJson() {
        val login = signIn()
        val user = LXGameSDK.getCurrentLoginResult()!!
        assertEquals("1", login.getString("success"))
        assertEquals(user.userInfo.userId, login.getString("userId"))
        assertEquals(user.userInfo.account, login.getString("userName"))
        assertEquals(user.token, login.getString("userToken"))
        assertEquals("wanxin", login.getString("platformName"))
        assertEquals("xx-game", login.getString("appId"))
        // thirddata is itself a JSON string, so it is parsed a second time to reach
        // authorize_code.
        assertEquals(user.token, JSONObject(login.getString("thirddata")).getString("authorize_code"))
    }

    @Test
    fun initSdkUserInfoNeedsAnAccessTokenAndUnlocksRoleReports() {
        val userId = signIn().getString("userId")
        // Before initSDKUserInfo, a role update is refused with CODE_UPDATE_ROLE_FAIL. A user JSON
        // that has only user_id, with no access token, still gets CODE_FAIL.
        PyzUser.getInstance().update(role(1))
        assertEquals(SDKCode.CODE_UPDATE_ROLE_FAIL, results.last().first)
        PyzUser.getInstance().initSDKUserInfo("""{"user_id":"u1"}""")
        assertEquals(SDKCode.CODE_FAIL, results.last().first)

        PyzUser.getInstance().initSDKUserInfo(VERIFIED_USER)
        // Only after VERIFIED_USER is accepted does an update produce a report, sent as exactly
        // one ENTER_GAME event.
        PyzUser.getInstance().update(role(1))
        idleUntil { reportsOf(userId).isNotEmpty() }
        assertEquals("ENTER_GAME", reportsOf(userId).single().getString("event"))
    }

    @Test
    fun rolesAreCreatedAndLevelledUpAndARoleWithoutAServerIsRefused() {
        val userId = signInVerified().getString("userId")
        PyzUser.getInstance().create(role(0))
        PyzUser.getInstance().update(role(2, "roleLevel" to 4))
        // Reports are filtered by userId and arrive asynchronously. Waiting for a count of 2 keeps
        // the ordered comparison below stable.
        idleUntil { reportsOf(userId).size == 2 }
        assertEquals(listOf("CREATE_ROLE" to 3, "LEVEL_UP" to 4),
            reportsOf(userId).map { it.getString("event") to it.getInt("level") })

        // A role with a null serverId is refused and returns CODE_CREATE_ROLE_FAIL.
        PyzUser.getInstance().create(role(0, "serverId" to null))
        assertEquals(SDKCode.CODE_CREATE_ROLE_FAIL, results.last().first)
    }

    @Test
    fun payReachesThePaymentPanelAndItsOutcomeComesBack() {
        signInVerified()
        PyzPay.getInstance().pay(payment())
        idleUntil { hasText("确认支付") }
        assertTrue(hasText("60 gems"))
        assertTrue(hasText("¥6.00"))
        // Closing the panel through its content description is reported as CODE_PAY_CANCEL with
        // the message "Payment failed or cancelled".
        clickDescribed("关闭面板")
        assertEquals("Payment failed or cancelled", awaitResult(SDKCode.CODE_PAY_CANCEL))
    }

    @Test
    fun reloginLogsTheOldAccountOutAndSignsANewOneIn() {
        val first = signIn()
        PyzUser.getInstance().relogin()
        registerThroughPanel()
        val second = JSONObject(awaitResult(SDKCode.CODE_RELOGIN_SUCCESS))
        assertNotEquals(first.getString("userId"), second.getString("userId"))
        assertEquals(LXGameSDK.getCurrentUser()!!.userId, second.getString("userId"))
        // Relogin swaps accounts without ever reporting CODE_LOGOUT_SUCCESS.
        assertTrue(results.none { it.first == SDKCode.CODE_LOGOUT_SUCCESS })
    }

    @Test
    fun logoutEndsTheSession() {
        signIn()
        PyzUser.getInstance().logout()
        awaitResult(SDKCode.CODE_LOGOUT_SUCCESS)
        assertNull(LXGameSDK.getCurrentUser())
    }

    @Test
    fun lifecycleReachesThePluginOnlyForTheAttachedActivity() {
        val entry = WanxinEntryLoginAdapter().apply { initialize(activity, GAME_PARAMS, gameListener) }
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        PyzSDK.getInstance().init(game, GAME_PARAMS)
        // Clearing the log drops the setup's entries. Of the three lifecycle calls below, exactly
        // one may then log under the plugin's tag.
        ShadowLog.clear()
        entry.lifecycle().onResume()
        entry.lifecycle().onPause()
        PyzSDK.getInstance().onResume()
        assertEquals(listOf("onResume: "), ShadowLog.getLogsForTag("fx-third-talrivan").map { it.msg })
    }

    @Test
    fun entryLoginAdapterInitializesLogsInAndDisposesForItsOwner() {
        val owner = Robolectric.buildActivity(Activity::class.java).setup().get()
        val entryResults = mutableListOf<SDKCode>()
        val entry = WanxinEntryLoginAdapter()
        entry.initialize(owner, GAME_PARAMS) { code, _ -> entryResults += code }
        idleUntil { SDKCode.CODE_INIT_SUCCESS in entryResults }
        entry.login()
        registerThroughPanel()
        idleUntil { SDKCode.CODE_LOGIN_SUCCESS in entryResults }

        // After dispose, Back handling is released, and a further login adds no result at all.
        entry.dispose()
        assertFalse(PyzSDK.getInstance().handlesBackPressed())
        val seen = entryResults.size
        entry.login()
        idle()
        assertEquals(seen, entryResults.size)
    }
}
