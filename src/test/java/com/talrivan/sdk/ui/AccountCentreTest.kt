package com.talrivan.sdk.ui

import android.widget.EditText
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AccountCentreTest : SdkTestSupport() {
    @Test
    fun showAccountOpensTheAccountCentreOnlyForASignedInUser() {
        var error: SdkError? = null
        LXGameSDK.showAccount(activity, callback(onFailure = { error = it }))
        idleUntil { error != null }
        assertEquals(SdkError.Code.NOT_LOGGED_IN, error?.code)
        assertFalse(hasDescribed("个人中心"))

        val (account, _) = register()
        var opened = false
        LXGameSDK.showAccount(activity, callback<Void>(onSuccess = { opened = true }))
        idleUntil { hasText("未绑定") && hasText("已认证") }
        assertTrue(opened)
        assertTrue(hasDescribed("个人中心"))
        assertTrue(hasText(account))
    }

    @Test
    fun changingThePasswordLogsOutAndOnlyTheNewPasswordSignsIn() {
        val (account, oldPassword) = register()
        val phone = newPhone()
        openAccountCentre()
        bindPhone(phone)
        click("修改登录密码")
        // The recovery page is locked to the account and fills in its bound phone.
        idleUntil { phoneField()?.text?.toString() == phone }
        resetPassword(phone, "fresh-pass1")
        idleUntil { hasText("登录游戏") }
        assertEquals(listOf("logout:USER_REQUEST"), events)
        assertFalse(hasDescribed("个人中心"))

        signIn(account, oldPassword)
        idleUntil { events.size > 1 }
        assertTrue(hasText("账号或密码错误"))
        signIn(account, "fresh-pass1")
        idleUntil { events.size > 2 }
        assertEquals(listOf("logout:USER_REQUEST", "failure:BUSINESS_ERROR", "login"), events)
    }

    @Test
    fun aForgottenPasswordIsResetThroughTheBoundPhoneAndRefusedWithoutOne() {
        val (bare, _) = register()
        LXGameSDK.logout(null)
        val (account, _) = register()
        val phone = newPhone()
        openAccountCentre()
        bindPhone(phone)
        LXGameSDK.logout(null)
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") }

        type("请输入账号", account)
        click("忘记密码")
        idleUntil { phoneField()?.text?.toString() == phone }
        resetPassword(phone, "fresh-pass2")
        idleUntil { hasText("密码已重置，请使用新密码登录") }
        events.clear()
        signIn(account, "fresh-pass2")
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("login"), events)

        // An account without a bound phone: the server's binding answer stops the send.
        LXGameSDK.logout(null)
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") }
        type("请输入账号", bare)
        click("忘记密码")
        val other = newPhone()
        type("请输入手机号", other)
        click("验证码")
        idleUntil { hasText("该账号未绑定手机，无法通过手机找回密码") }
        assertNull(backend.lastCode(other))
        assertFalse(hasText("确认重置"))
    }

    @Test
    fun aPhoneIsBoundAndUnboundFromTheAccountCentre() {
        register()
        val phone = newPhone()
        openAccountCentre()
        bindPhone(phone, recreate = true)
        assertTrue(hasText("已绑定"))

        click("绑定手机")
        // The unbind page shows the full number that the stand-in returns, read-only.
        idleUntil { hasText("确认解绑") }
        assertEquals(phone, phoneField()?.text?.toString())
        click("验证码")
        idleUntil { hasText("验证码已发送，请注意查收") }
        type("验证码", backend.lastCode(phone))
        click("确认解绑")
        // The confirmation dialog's own button.
        click("确认解绑")
        idleUntil { hasText("未绑定") }
        assertFalse(hasText("确认解绑"))
    }

    @Test
    fun aPhoneIsBoundBeforeLoginAndAnAccountWithOneIsRefused() {
        val (account, password) = register()
        LXGameSDK.logout(null)
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") }
        val phone = newPhone()
        click("绑定")
        fillBindPage(account, password, phone)
        click("获取验证码")
        idleUntil { hasText("验证码已发送，请注意查收") }
        type("请输入验证码", backend.lastCode(phone))
        click("绑定手机")
        idleUntil { hasText("手机绑定成功，请登录") }

        // The same account again: the password is checked first, then its binding refuses it.
        val other = newPhone()
        click("绑定")
        fillBindPage(account, "wrong-pass", other)
        click("获取验证码")
        idleUntil { hasText("账号或密码错误") }
        fillBindPage(account, password, other)
        click("获取验证码")
        idleUntil { hasText("该账号已绑定手机，请登录后在个人中心管理") }
        assertNull(backend.lastCode(other))
    }

    @Test
    fun theBindFormChecksAccountPasswordPhoneAndCodeBeforeAnyRequest() {
        LXGameSDK.login(activity)
        idleUntil { hasText("登录游戏") }
        click("绑定")
        fun refused(account: String, password: String, phone: String, code: String, button: String, message: String) {
            fillBindPage(account, password, phone)
            type("请输入验证码", code)
            click(button)
            assertTrue("expected \"$message\"", hasText(message))
        }
        val calls = backendRequests {
            refused("abc", "secret", "13812345678", "", "获取验证码", "账号需为4～16位字母或数字")
            refused("abc_1", "secret", "13812345678", "", "获取验证码", "账号需为4～16位字母或数字")
            // Counted in code points: three emoji are three characters, not six.
            refused("abcd", "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", "13812345678", "", "获取验证码", "密码需为4～16位")
            refused("abcd", "secret", "12812345678", "", "获取验证码", "请输入正确的11位手机号")
            refused("abcd", "secret", "1381234567", "", "获取验证码", "请输入正确的11位手机号")
            refused("abcd", "secret", "13812345678", "123", "绑定手机", "请输入4～6位数字验证码")
            refused("abcd", "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00", "13812345678", "1234", "绑定手机",
                "请先为当前账号和手机号获取验证码")
        }
        assertEquals(emptyList<String>(), calls.filter { it.startsWith("/api/opensdk/") })
    }

    /** On the recovery page: confirms [phone] with the code the backend sent, then sets [password]. */
    private fun resetPassword(phone: String, password: String) {
        click("验证码")
        idleUntil { hasText("验证码已发送，请注意查收") }
        type("验证码", backend.lastCode(phone))
        click("下一步")
        idleUntil { hasText("确认重置") }
        type("请输入新密码", password)
        type("再次输入新密码", password)
        click("确认重置")
    }

    /** A phone no account has yet (the backend lives for the whole run and refuses a resend within 60 s). */
    private fun newPhone() = "137" + (10_000_000 + Random.nextInt(90_000_000))

    /** Quick-registers a verified account through the login panel's dice and signs it in. */
    private fun register(): Pair<String, String> {
        LXGameSDK.login(activity)
        val registered = quickRegister()
        verifyIdentity()
        idleUntil { "login" in events }
        events.clear()
        return registered
    }

    private fun openAccountCentre() {
        LXGameSDK.showAccount(activity, null)
        idleUntil { hasText("未绑定") || hasText("已绑定") }
    }

    /**
     * Binds [phone] from the open account centre and waits for the rebuilt page to show it bound;
     * with [recreate], the activity is recreated on the open binding page, as a rotation does.
     */
    private fun bindPhone(phone: String, recreate: Boolean = false) {
        click("绑定手机")
        idleUntil { hasText("确认绑定") }
        if (recreate) {
            controller.recreate()
            idleUntil { hasText("确认绑定") }
        }
        type("请输入手机号", phone)
        // A successful send clears the code field, so the code is typed after the notice.
        click("验证码")
        idleUntil { hasText("验证码已发送，请注意查收") }
        type("验证码", backend.lastCode(phone))
        click("确认绑定")
        idleUntil { hasText("已绑定") }
    }

    /** Each edit of these fields clears the code field, so the code is typed after them. */
    private fun fillBindPage(account: String, password: String, phone: String) {
        type("请输入账号", account)
        type("请输入密码", password)
        type("请输入11位手机号", phone)
    }

    private fun phoneField(): EditText? =
        shownViews().filterIsInstance<EditText>().lastOrNull { it.hint?.toString() == "请输入手机号" }

    private fun hasDescribed(description: String) = shownViews().any { it.contentDescription?.toString() == description }

    private fun <T> callback(onFailure: (SdkError) -> Unit = { throw AssertionError(it.message) },
                             onSuccess: (T?) -> Unit = { throw AssertionError("unexpected success") }) =
        object : Callback<T> {
            override fun onSuccess(value: T?) = onSuccess(value)
            override fun onFailure(error: SdkError) = onFailure(error)
        }
}
