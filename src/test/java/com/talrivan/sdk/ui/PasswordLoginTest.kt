package com.talrivan.sdk.ui

import android.os.Looper
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport
import com.talrivan.sdk.api.AuthState
import com.talrivan.sdk.network.IdentityInfo
import com.talrivan.sdk.network.IdentityStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdkbackend.SdkBackend
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest : SdkTestSupport() {
    @Test
    fun accountAndPasswordSignIn() {
        val (account, password) = registerAndLogOut(verified = true)
        LXGameSDK.setLogEnabled(true)
        try {
            signIn(account, password)
            idleUntil { events.isNotEmpty() }
        } finally {
            LXGameSDK.setLogEnabled(false)
        }
        assertEquals(listOf("login"), events)
        assertEquals(account, LXGameSDK.getCurrentUser()?.account)
        assertFalse(hasText("登录游戏"))
        // The HTTP log shows the bodies with the password, the signature and the tokens masked.
        val logged = ShadowLog.getLogsForTag("LXGameSDK-HTTP").joinToString("\n") { it.msg }
        assertTrue(logged.contains("\"pwd\":\"***\"") && logged.contains("\"sign\":\"***\""))
        val session = LXGameSDK.runtime!!.auth.session!!
        assertFalse(listOf(password, session.sessionToken, session.loginResult.token).any { logged.contains(it) })
    }

    @Test
    fun theFormShowsTheServersRefusalAndRefusesEmptyFieldsBeforeAnyRequest() {
        val (account, _) = registerAndLogOut(verified = true)
        val calls = backendRequests {
            type("请输入账号", "")
            type("请输入密码", "secret1")
            click("登录游戏")
            assertTrue(hasText("账号需为 4–16 位字母或数字"))
            type("请输入账号", account)
            type("请输入密码", "")
            click("登录游戏")
            assertTrue(hasText("密码需为 4–16 位"))
            assertEquals(emptyList<String>(), events)
            assertEquals(AuthState.SIGNED_OUT, LXGameSDK.getAuthState())
            // The one worker sends requests in order, so an earlier one would be logged before this.
            type("请输入密码", "wrong-password")
            click("登录游戏")
            idleUntil { events.isNotEmpty() }
        }
        assertTrue(hasText("账号或密码错误"))
        assertEquals(listOf("failure:BUSINESS_ERROR"), events)
        assertEquals(AuthState.SIGNED_OUT, LXGameSDK.getAuthState())
        assertEquals(listOf("/api/opensdk/oauth/login"), calls.filter { it.startsWith("/api/opensdk/oauth/") })
    }

    @Test
    fun anUnverifiedAccountIsVerifiedAfterLoginAndThenSignedIn() {
        val (account, password) = registerAndLogOut(verified = false)
        signIn(account, password)
        idleUntil { hasText("提交认证") }
        assertEquals(emptyList<String>(), events)
        verifyIdentity()
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("login"), events)
        assertEquals(AuthState.SIGNED_IN, LXGameSDK.getAuthState())
        assertFalse(hasText("提交认证"))
    }

    @Test
    fun aFailedRefreshKeepsTheRealNameCheckAndAVerifiedStatusCompletesTheLogin() {
        val (account, password) = registerAndLogOut(verified = false)
        signIn(account, password)
        idleUntil { hasText("提交认证") }
        val runtime = LXGameSDK.runtime!!
        // With the backend out of reach, a game-token refresh fails with a network error.
        System.setProperty("lx.sdk.baseUrl", "https://127.0.0.1:1")
        try {
            runtime.auth.refreshGameToken()
            idleUntil { events.isNotEmpty() }
        } finally {
            System.setProperty("lx.sdk.baseUrl", backend.baseUrl())
        }
        assertEquals(AuthState.REAL_NAME_REQUIRED, LXGameSDK.getAuthState())
        idleUntil { hasText("提交认证") }
        events.clear()
        // An identity flow given a status that is verified already completes the login at once.
        val panel = object : SdkPanel(activity, "identity") {}
        panel.show(null)
        IdentityFlow(panel, runtime, {}, null, IdentityInfo(IdentityStatus.VERIFIED))
        idle()
        assertEquals(listOf("login"), events)
        assertEquals(AuthState.SIGNED_IN, LXGameSDK.getAuthState())
    }

    @Test
    fun theIdentityFormRefusesAMalformedNumberAndAPendingResultIsPolledUntilSettled() {
        val (account, password) = registerAndLogOut(verified = false)
        signIn(account, password)
        idleUntil { hasText("提交认证") }
        // The stand-in settles a record by openId, which the host hears of only after sign-in.
        val openId = LXGameSDK.runtime!!.auth.session!!.loginResult.userInfo.userId
        val calls = backendRequests {
            type("请输入姓名", "张三")
            type("请输入身份证号", "1101051949123100")
            click("提交认证")
            assertTrue(hasText("请输入18位身份证号码，末位可为X"))
            type("请输入姓名", SdkBackend.PENDING_NAME)
            type("请输入身份证号", "11010519491231002X")
            click("提交认证")
            idleUntil { hasText("正在确认实名认证结果") }
        }
        assertEquals(listOf("/api/opensdk/realName/oauth"), calls.filter { it == "/api/opensdk/realName/oauth" })
        assertEquals(emptyList<String>(), events)
        backend.setIdentityStatus(openId, 1)
        // The flow polls on the main looper's clock: run it a second at a time until a poll
        // finds the settled record.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            events.isNotEmpty()
        }
        assertEquals(listOf("login"), events)
        assertFalse(hasText("正在确认实名认证结果"))
    }

    /**
     * Quick-registers an account through the panel's dice, optionally verifies it, then logs out,
     * which leaves the login form on screen. Returns the account and password.
     */
    private fun registerAndLogOut(verified: Boolean): Pair<String, String> {
        LXGameSDK.login(activity)
        val registered = quickRegister()
        if (verified) {
            verifyIdentity()
            idleUntil { events.isNotEmpty() }
            LXGameSDK.logout(null)
            idle()
            LXGameSDK.login(activity)
        } else {
            LXGameSDK.logout(null)
        }
        idleUntil { hasText("登录游戏") }
        acceptAgreement()
        events.clear()
        return registered
    }
}
