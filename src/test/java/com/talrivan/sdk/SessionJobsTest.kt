package com.talrivan.sdk

import android.app.Activity
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest : SdkTestSupport() {
    /** A phone no account has yet (the backend lives for the whole run). */
    private fun newPhone() = "139" + (10_000_000 + Random.nextInt(90_000_000))

    /**
     * Signs in through the login panel's phone page with the code the backend sent, then the
     * real-name form that a new account gets. Waits for the refresh that follows a sign-in.
     */
    private fun signInByPhone(phone: String) {
        signInWithCode(phone)
        assertEquals(listOf("login"), events)
        idleUntil { LXGameSDK.getCurrentUser()?.safeMobile == phone }
    }

    /** Plays a new process: the host activity goes, a new runtime starts, then a new host activity. */
    private fun restart() {
        controller.pause().stop().destroy()
        newRuntime()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
    }

    private fun <T> callback(onFailure: (SdkError) -> Unit = { throw AssertionError(it.message) },
                             onSuccess: (T?) -> Unit = { throw AssertionError("unexpected success") }) =
        object : Callback<T> {
            override fun onSuccess(value: T?) = onSuccess(value)
            override fun onFailure(error: SdkError) = onFailure(error)
        }

    @Test
    fun phoneLoginWithTheSentCodeCreatesAnAccountAndSignsIn() {
        val phone = newPhone()
        signInByPhone(phone)
        val user = loginResult!!.userInfo
        assertTrue(user.userId.isNotBlank())
        assertTrue(loginResult!!.token.isNotBlank())
        // The backend made an account of its own name, bound to the phone.
        assertNotEquals(phone, user.account)
        assertEquals(phone, LXGameSDK.getCurrentUser()?.safeMobile)
    }

    @Test
    fun aNewRuntimeRestoresTheSavedSessionWhenLoginIsCalled() {
        signInByPhone(newPhone())
        val user = LXGameSDK.getCurrentUser()!!
        restart()
        events.clear()
        LXGameSDK.login(activity)
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("login"), events)
        assertEquals(user.userId, LXGameSDK.getCurrentUser()?.userId)
    }

    @Test
    fun theSignedInUserIsReadRefreshedAndLoggedOut() {
        val phone = newPhone()
        signInByPhone(phone)
        val user = LXGameSDK.getCurrentUser()!!
        assertEquals(loginResult!!.userInfo.userId, user.userId)
        assertEquals(loginResult!!.token, LXGameSDK.getCurrentLoginResult()?.token)
        assertEquals(user, LXGameSDK.getCurrentLoginResult()?.userInfo)

        var refreshed: UserInfo? = null
        LXGameSDK.refreshUserInfo(callback { refreshed = it })
        idleUntil { refreshed != null }
        assertEquals(UserInfo(user.userId, user.account, phone, false), refreshed)

        var loggedOut = false
        LXGameSDK.logout(callback<Void> { loggedOut = true })
        idleUntil { loggedOut }
        assertEquals(listOf("login", "logout:USER_REQUEST"), events)
        assertNull(LXGameSDK.getCurrentUser())
        assertNull(LXGameSDK.getCurrentLoginResult())
        // The saved session is gone too: a new runtime shows the form instead of signing in.
        restart()
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") }
        assertEquals(listOf("login", "logout:USER_REQUEST"), events)
    }

    @Test
    fun theLogoutConfirmationLogsOutOnConfirm() {
        signInByPhone(newPhone())
        LXGameSDK.showLogoutConfirmation(activity, null)
        idleUntil { hasText("确认退出") }
        click("确认退出")
        idleUntil { events.size > 1 }
        assertEquals(listOf("login", "logout:USER_REQUEST"), events)
        assertNull(LXGameSDK.getCurrentUser())
        assertFalse(hasText("确认退出"))
    }

    @Test
    fun aCallOnAnExpiredSessionFailsAndLogsTheUserOut() {
        signInByPhone(newPhone())
        backend.expireSessions(LXGameSDK.getCurrentUser()!!.userId)
        var error: SdkError? = null
        LXGameSDK.refreshUserInfo(callback(onFailure = { error = it }))
        idleUntil { error != null }
        assertEquals(SdkError.Code.SESSION_EXPIRED, error?.code)
        assertEquals(listOf("login", "logout:SESSION_EXPIRED"), events)
        assertNull(LXGameSDK.getCurrentUser())
    }
}
