package com.talrivan.sdk.ui

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.auth.SmsSendRecords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdkbackend.SdkBackend
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AccountExtrasTest : SdkTestSupport() {
    /** A phone no account has yet (the backend lives for the whole run). */
    private fun newPhone() = "137" + (10_000_000 + Random.nextInt(90_000_000))

    /** Signs a new account in by phone (code, then the real-name form) and returns its openId. */
    private fun signIn(): String {
        signInWithCode(newPhone())
        events.clear()
        return LXGameSDK.getCurrentUser()!!.userId
    }

    private fun openAccountCentre() {
        LXGameSDK.showAccount(activity, null)
        idleUntil { hasText("修改登录密码") }
    }

    private fun described(description: String): View? =
        shownViews().lastOrNull { it.contentDescription?.toString() == description }

    private fun pollOnce() = shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

    @Test
    fun realNameFromTheAccountCentreWaitsOutAPendingReview() {
        // A signed-in user has passed the real-name check; the stand-in forgets the record.
        val openId = signIn()
        backend.setIdentityStatus(openId, 0)
        openAccountCentre()
        idleUntil { hasText("未认证 · 去认证") }
        click("实名认证")
        type("请输入姓名", SdkBackend.PENDING_NAME)
        type("请输入身份证号", "11010519491231002X")
        click("提交认证")
        idleUntil { hasText("正在确认实名认证结果") }
        assertTrue(hasText("资料核验中"))
        backend.setIdentityStatus(openId, 1)
        idleUntil { pollOnce(); hasText("已认证") }
        assertFalse(hasText("正在确认实名认证结果"))
        assertTrue(hasText("修改登录密码"))
        // Verified now: the row only says so.
        click("实名认证")
        assertTrue(hasText("您已完成实名认证"))
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun logoutFromTheAccountCentreAsksFirst() {
        signIn()
        openAccountCentre()
        click("退出登录")
        assertTrue(hasText("退出当前账号？"))
        click("暂不退出")
        assertTrue(LXGameSDK.getCurrentUser() != null)
        click("退出登录")
        click("确认退出")
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("logout:USER_REQUEST"), events)
        assertNull(LXGameSDK.getCurrentUser())
        assertFalse(hasText("修改登录密码"))
    }

    @Test
    fun theFloatBallOpensTheAccountCentreHidesSnapsToAnEdgeAndGoes() {
        signIn()
        LXGameSDK.showFloat(activity, null)
        idleUntil { described("打开悬浮菜单") != null }
        val ball = described("打开悬浮菜单")!!
        assertSame(activity.window.decorView, ball.rootView)

        // A drag that ends right of the middle snaps right; one that ends left of it snaps left.
        val layer = ball.parent as View
        drag(ball, layer.width * 0.6f)
        assertEquals((layer.width - ball.width).toFloat(), ball.x)
        drag(ball, -layer.width * 0.7f)
        assertEquals(0f, ball.x)
        assertNull(described("个人中心"))

        clickDescribed("打开悬浮菜单")
        clickDescribed("个人中心")
        idleUntil { hasText("修改登录密码") }
        clickDescribed("关闭面板")
        clickDescribed("打开悬浮菜单")
        clickDescribed("隐藏悬浮标")
        assertNull(described("打开悬浮菜单"))

        LXGameSDK.showFloat(activity, null)
        idleUntil { described("打开悬浮菜单") != null }
        LXGameSDK.hideFloat()
        idle()
        assertNull(described("打开悬浮菜单"))
    }

    /** Drags [view] sideways by [dx] pixels with the finger's own events, then lets go. */
    private fun drag(view: View, dx: Float) {
        val x = view.x + view.width / 2f
        val y = view.y + view.height / 2f
        val down = SystemClock.uptimeMillis()
        listOf(
            MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0),
            MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0),
            MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0),
            MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x + dx, y, 0),
        ).forEach { view.dispatchTouchEvent(it); it.recycle() }
        idle()
    }

    @Test
    fun theAgreementMustBeTickedItsPagesOpenAndTheChoiceIsRemembered() {
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") }
        type("请输入账号", "player01")
        type("请输入密码", "secret1")
        val calls = backendRequests { click("登录游戏") }
        assertTrue(hasText("请勾选阅读并同意用户协议、隐私协议、sdk清单"))
        assertEquals(emptyList<String>(), calls.filter { it.startsWith("/api/opensdk/") })
        click("取消")

        for ((name, page) in listOf("用户协议" to "protocol", "隐私协议" to "privacy", "SDK清单" to "thirdsdk")) {
            click(name)
            val web = shownViews().filterIsInstance<WebView>().single()
            assertEquals(name, (web.parent as View).contentDescription.toString())
            assertEquals("https://sdk-docs.example/opensdk/html/$page.html", shadowOf(web).lastLoadedUrl)
            clickDescribed("关闭面板")
            assertTrue(shownViews().none { it is WebView })
        }

        // The stand-in's launcher config says CheckProtocol 0: once it is in, a tick survives a
        // new process.
        idleUntil { LXGameSDK.runtime!!.rememberProtocolChoice }
        click("阅读并同意")
        controller.pause().stop().destroy()
        newRuntime()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") && (text("阅读并同意") as CompoundButton).isChecked }
    }

    @Test
    fun aSecondCodeWaitsOutTheSixtySeconds() {
        // The stand-in's resend wait runs on Robolectric's clock here, as the panel's does.
        backend.setClock { SystemClock.elapsedRealtime() }
        try {
            val phone = newPhone()
            LXGameSDK.login(activity)
            idleUntil { hasText("手机登录") }
            click("手机登录")
            type("请输入手机号", phone)
            click("验证码")
            idleUntil { hasText("验证码已发送，请注意查收") }
            val send = text("(60)")
            assertFalse(send.isEnabled)
            val calls = backendRequests {
                send.performClick()
                shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS)
            }
            assertEquals(emptyList<String>(), calls)
            assertEquals("(1)", send.text.toString())
            pollOnce()
            assertEquals("验证码", send.text.toString())
            assertTrue(send.isEnabled)
            send.performClick()
            // Only a send the stand-in accepted starts the countdown again.
            idleUntil { send.text.toString() == "(60)" }
        } finally {
            backend.setClock { System.currentTimeMillis() }
        }
    }

    @Test
    fun theCountdownIsKeptPerPurposeAccountAndPhoneAndRoundsUp() {
        var now = 1_000L
        val records = SmsSendRecords { now }
        val login = SmsSendRecords.Key("LOGIN", "", "13700000001")
        records.sent(login)
        now += 59_001
        assertEquals(1, records.remainingSeconds(login))
        assertEquals(0, records.remainingSeconds(login.copy(purpose = "BIND")))
        assertEquals(0, records.remainingSeconds(login.copy(account = "player01")))
        assertEquals(0, records.remainingSeconds(login.copy(phone = "13700000002")))
        now += 999
        assertEquals(0, records.remainingSeconds(login))
        // A code once sent may still be used after the wait; the latest phone is offered again.
        assertTrue(records.wasSent(login))
        assertFalse(records.wasSent(login.copy(phone = "13700000002")))
        records.sent(login.copy(phone = "13700000002"))
        assertEquals("13700000002", records.lastPhone("LOGIN", ""))
        assertEquals("", records.lastPhone("BIND", ""))
    }

    @Test
    fun theAccountCentreDropsAResultItsPageNoLongerWants() {
        val openId = signIn()
        backend.setIdentityStatus(openId, 0)
        openAccountCentre()
        idleUntil { hasText("未认证 · 去认证") }
        // The password check (the phone is bound, so it would open recovery) is still out when
        // the identity flow replaces the page.
        text("修改登录密码").performClick()
        click("实名认证")
        // The one worker answers in order: once a later call is back, the check's answer is too.
        var later = false
        LXGameSDK.refreshUserInfo(object : Callback<UserInfo> {
            override fun onSuccess(value: UserInfo?) { later = true }
            override fun onFailure(error: SdkError) = throw AssertionError(error.message)
        })
        idleUntil { later }
        assertTrue(hasText("提交认证"))
        assertFalse(hasText("找回密码"))
    }
}
