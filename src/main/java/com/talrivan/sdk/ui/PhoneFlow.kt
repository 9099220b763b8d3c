/*
 * Runs a phone security flow inside SdkPanel that either binds a phone number or resets a password
 * through an SMS code. The verification screen collects the phone and code, then sends and checks
 * the code. In reset mode a successful check returns a ticket and swaps in a new-password screen.
 * Every network call goes through request, which sets busy, tags the call with a version and
 * ignores callbacks that arrive after dispose, after the activity ends or after a newer call. A
 * main-thread runnable refreshes the resend countdown each second, and save plus the constructor's
 * Bundle carry the phone, an unexpired challenge and the reset-step flag across recreation.
 */
package com.talrivan.sdk.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.talrivan.sdk.SdkRuntime
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.auth.InputValidator
import com.talrivan.sdk.network.PasswordResetTicket
import com.talrivan.sdk.network.PhoneChallenge
import com.talrivan.sdk.network.PhonePurpose
import com.talrivan.sdk.network.PhoneSecurityApi

/**
 * state is a Bundle produced by save; onExit runs when the user leaves without finishing,
 * onComplete after a successful bind or reset, both after dispose.
 */
internal class PhoneFlow(
    private val activity: SdkPanel,
    private val runtime: SdkRuntime,
    private val purpose: PhonePurpose,
    state: Bundle?,
    private val onExit: () -> Unit,
    private val onComplete: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True selects the bind texts, is passed to securityRequest, and makes verify call bind
     * instead of verifyReset.
     */
    private val binding = purpose == PhonePurpose.BIND_PHONE
    private var phone = state?.getString("phone").orEmpty()
    /**
     * Incremented by every request and by dispose; a callback acts only while its captured version
     * still equals this value.
     */
    private var requestVersion = 0
    private var busy = false
    private var disposed = false
    /**
     * A restored challenge is kept only if its stored expiry, on the elapsedRealtime clock, is
     * still in the future.
     */
    private var challenge: PhoneChallenge? = state?.getString("challenge")?.let { id ->
        val expires = state.getLong("expires")
        if (expires > SystemClock.elapsedRealtime()) PhoneChallenge(id, expires) else null
    }
    /**
     * Non-null exactly while the new-password screen is showing; it is never saved, so back,
     * clearSecrets and save use it to tell the two screens apart.
     */
    private var ticket: PasswordResetTicket? = null
    private var send: Button? = null
    private lateinit var first: OrangeField
    private lateinit var second: OrangeField
    private lateinit var status: TextView
    private lateinit var submit: Button

    /**
     * Reposts itself every 1000 ms so the resend label counts down; dispose removes it and the
     * disposed check stops a run already queued.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (disposed) return
            updateSend()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        showVerification()
        // The ticket is not restored, so a recreated reset step falls back to verification with a
        // prompt to request a new code.
        if (state?.getBoolean("resetStep") == true) {
            message("请重新获取验证码后设置密码")
        }
        handler.post(tick)
    }

    private fun content(title: String, subtitle: String): LinearLayout {
        val body = OrangeUi.column(activity, 20)
        body.addView(OrangeUi.text(activity, title, 16f).apply {
            setPadding(0, 0, OrangeUi.dp(context, 28), 0)
        })
        OrangeUi.gap(body, 6)
        body.addView(OrangeUi.text(activity, subtitle, 10f, OrangeUi.muted))
        OrangeUi.gap(body, 12)
        return body
    }

    private fun compactButton(label: String, action: () -> Unit): Button {
        return OrangeUi.button(activity, label, action = action).apply {
            textSize = 12f
            minHeight = 0
            minimumHeight = 0
            background = OrangeUi.background(context, Color.rgb(223, 107, 50), 23)
        }
    }

    /**
     * Must run before message or setBusy, because it assigns the lateinit status and submit; it
     * also replaces the whole content view, and closing the panel finishes the activity.
     */
    private fun finishBody(body: LinearLayout, label: String, action: () -> Unit) {
        status = OrangeUi.text(activity, "", 10f, OrangeUi.error).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(status)
        OrangeUi.gap(body, 6)
        submit = compactButton(label, action)
        body.addView(submit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(activity, 36)))
        val secondary = OrangeUi.link(activity, if (binding) "返回账号中心" else "返回登录") { exit() }
        secondary.textSize = 10f
        secondary.minHeight = 0
        secondary.minimumHeight = 0
        body.addView(secondary, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(activity, 28)))
        activity.setContentView(OrangePanel(activity, body, {
            activity.finish()
        }))
    }

    /**
     * Clearing the ticket first makes back, save and clearSecrets treat this as the verification
     * screen.
     */
    private fun showVerification() {
        ticket = null
        val body = content(
            if (binding) "绑定手机" else "找回密码",
            if (binding) "绑定后可通过手机号找回密码" else "仅支持已绑定手机号的账号自助找回"
        )
        first = OrangeField(activity, "手机号 · +86", "请输入手机号")
        second = OrangeField(activity, "验证码", "4～6 位数字验证码")
        first.input.apply {
            tag = "lx-phone"
            inputType = InputType.TYPE_CLASS_PHONE
            filters = arrayOf(InputFilter.LengthFilter(11))
            setText(phone)
        }
        second.input.apply {
            tag = "lx-code"
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        listOf(first, second).forEach {
            it.input.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        send = OrangeUi.link(activity, "获取验证码") { sendCode() }.apply {
            textSize = 10f
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
        }
        second.trailingAction(requireNotNull(send))
        body.addView(first)
        body.addView(second)
        finishBody(body, if (binding) "确认绑定" else "下一步") { verify() }
        // Added after setText(phone), so filling in the restored number does not wipe the restored
        // challenge; any later edit drops the challenge and the code, since a code belongs to one
        // number.
        first.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                phone = s.toString()
                challenge = null
                second.input.text.clear()
                updateSend()
            }
        })
        updateSend()
    }

    private fun sendCode() {
        if (busy) return
        if (!PhoneSecurityApi.isPhoneValid(phone)) {
            message("请输入正确的 11 位手机号")
            return
        }
        // On success the new challenge replaces any old one and the code field is emptied for the
        // fresh SMS.
        request({ api, token -> api.sendCode(phone, purpose, token) }) {
            challenge = it
            second.input.text.clear()
            message("验证码已发送，请注意查收")
        }
    }

    private fun verify() {
        if (busy) return
        val current = challenge
        // Uses the same elapsedRealtime clock as the stored expiresAt, so an expired challenge is
        // refused locally without a network call.
        if (current == null || current.expiresAt <= SystemClock.elapsedRealtime()) {
            message("请先获取有效验证码")
            return
        }
        val code = second.input.text.toString()
        if (!PhoneSecurityApi.isCodeValid(code)) {
            message("请输入 4～6 位数字验证码")
            return
        }
        if (binding) {
            request({ api, token ->
                api.bind(phone, current.id, code, requireNotNull(token))
            }) {
                dispose()
                onComplete()
            }
        } else {
            // The reset path ignores the token; its result is the ticket that authorizes the later
            // password change.
            request({ api, _ -> api.verifyReset(phone, current.id, code) }) {
                challenge = null
                ticket = it
                second.input.text.clear()
                showReset()
            }
        }
    }

    private fun showReset() {
        // With send null, updateSend from the ticking runnable changes nothing on this screen.
        send = null
        // Masks the verified number, e.g. 13812345678 becomes 138****5678.
        val body = content("设置新密码", "已验证 ${phone.take(3)}****${phone.takeLast(4)}")
        first = OrangeField(activity, "新密码", "4–16 位", true)
        second = OrangeField(activity, "确认密码", "再次输入新密码", true)
        first.input.tag = "lx-new-password"
        second.input.tag = "lx-confirm-password"
        listOf(first, second).forEach {
            it.input.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        body.addView(first)
        body.addView(second)
        finishBody(body, "确认重置") { reset() }
    }

    private fun reset() {
        if (busy) return
        val current = ticket
        // An expired ticket wipes the password fields and returns to verification.
        if (current == null || current.expiresAt <= SystemClock.elapsedRealtime()) {
            clearSecrets()
            showVerification()
            message("验证已过期，请重新获取验证码")
            return
        }
        val password = first.input.text.toString()
        if (!InputValidator.isPasswordValid(password)) {
            message("密码需为 4–16 位")
            return
        }
        if (password != second.input.text.toString()) {
            message("两次输入的密码不一致")
            return
        }
        // The password is already captured by the lambda, so the fields are wiped right after the
        // call starts; ticket is still set, so both fields are cleared.
        request({ api, _ -> api.reset(current.value, password) }) {
            dispose()
            onComplete()
        }
        clearSecrets()
    }

    private fun <T> request(
        block: (PhoneSecurityApi, String?) -> T,
        success: (T) -> Unit
    ) {
        setBusy(true)
        message("正在处理，请稍候…")
        // Captured per call; a later request or dispose makes this callback stale.
        val version = ++requestVersion
        runtime.securityRequest(binding, object : Callback<T?> {
            private fun active(): Boolean =
                !disposed && !activity.isFinishing && !activity.isDestroyed && version == requestVersion

            override fun onSuccess(result: T?) {
                if (!active()) return
                setBusy(false)
                // A null result is reported as a malformed response and success is not called.
                if (result != null) {
                    success(result)
                } else {
                    message("服务响应格式无效")
                }
            }

            override fun onFailure(error: SdkError) {
                if (!active()) return
                setBusy(false)
                message(error.message)
            }
        }, block)
    }

    /**
     * Locks both fields, the submit button and, through updateSend, the resend link while a
     * request is in flight.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        first.setEditable(!value)
        second.setEditable(!value)
        submit.isEnabled = !value
        updateSend()
    }

    private fun updateSend() {
        // The countdown is read by phone and purpose from runtime.phoneSecurity, so it survives
        // screen rebuilds; e.g. 42 shows "42s 后重发" and stays disabled until it reaches 0.
        val seconds = runtime.phoneSecurity.remainingSeconds(phone, purpose)
        send?.apply {
            text = if (seconds > 0) "${seconds}s 后重发" else "获取验证码"
            isEnabled = !busy && seconds == 0
        }
    }

    private fun message(value: String) {
        status.text = value
        status.visibility = View.VISIBLE
    }

    private fun clearSecrets() {
        // On the verification screen first holds the phone number, which is kept; it holds a
        // password only when a ticket exists.
        if (ticket != null) first.clearSecret()
        second.clearSecret()
    }

    private fun exit() {
        // Leaving is refused while a request runs, so a pending callback cannot act on an exited
        // flow.
        if (!busy) {
            dispose()
            onExit()
        }
    }

    fun back() {
        if (busy) return
        // On the reset step, back returns to verification and discards the ticket instead of
        // leaving.
        if (ticket != null) {
            clearSecrets()
            showVerification()
        } else {
            exit()
        }
    }

    fun save(): Bundle = Bundle().apply {
        putString("phone", phone)
        // Only the flag is stored; the ticket itself is never written to the Bundle.
        putBoolean("resetStep", ticket != null)
        challenge?.let {
            putString("challenge", it.id)
            putLong("expires", it.expiresAt)
        }
    }

    fun dispose() {
        disposed = true
        // Bumping the version invalidates any in-flight callback even if the activity is still
        // alive.
        requestVersion++
        handler.removeCallbacks(tick)
        clearSecrets()
        ticket = null
        challenge = null
    }
}
