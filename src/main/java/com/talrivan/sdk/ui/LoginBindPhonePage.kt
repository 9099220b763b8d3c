/*
 * Builds a screen that binds a phone number to an account by collecting the account, password,
 * phone and SMS code. Sending a code and binding both go through withToken: it verifies the
 * credentials once and caches the token, then runs the send or bind call through request. request
 * tags each call with a version number, so a response that arrives after a newer request or after
 * dispose is ignored. The tick runnable reads the cooldown from smsSendRecords for the current
 * account and phone pair and drives the send button's label and enabled state. A successful bind
 * disposes the page before passing the account to onBound.
 */
package com.talrivan.sdk.ui

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.auth.InputValidator
import com.talrivan.sdk.auth.SmsSendRecords
import com.talrivan.sdk.network.PhoneSecurityApi

/**
 * onBound receives the trimmed account after a successful bind; onExit is called by both the back
 * button and the panel's own close action.
 */
internal class LoginBindPhonePage(
    private val host: SdkPanel,
    initialAccount: String,
    private val onBound: (String) -> Unit,
    private val onExit: () -> Unit,
) {
    private val account = OrangeField(host, "账号", "请输入账号",
        nextAction = true)
    private val password = OrangeField(host, "密码", "请输入密码",
        password = true, nextAction = true)
    private val phone = OrangeField(host, "手机号", "请输入11位手机号",
        nextAction = true)
    private val code = OrangeField(host, "验证码", "请输入验证码",
        nextAction = true)
    private val status = OrangeUi.text(host, "", 14.0f, OrangeUi.error).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    /**
     * Building the page throws if the SDK runtime has not been set.
     */
    private val runtime = requireNotNull(LXGameSDK.runtime)
    private val handler = Handler(Looper.getMainLooper())
    private val send = OrangeUi.button(host, "获取验证码") { sendCode() }.apply {
        textSize = 12.0f
        setPadding(0, 0, 0, 0)
    }
    private val bind = OrangeUi.authButton(host, "绑定手机") { submit() }
    /**
     * An empty value means no verified token. It is cleared when the account or password changes,
     * on any failed request and in dispose.
     */
    private var token = ""
    private var disposed = false
    private var busy = false
    /**
     * Raised by every request and by dispose. Callbacks compare it with the value they captured,
     * so late responses are dropped.
     */
    private var version = 0
    /**
     * For example, with 42 seconds left the button shows "(42)", stays disabled and reschedules
     * itself one second later. At zero it restores the label and is enabled only when the page is
     * not busy. Callers remove pending callbacks before running it so that only one countdown
     * chain is active.
     */
    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (disposed) return
            val seconds = runtime.smsSendRecords.remainingSeconds(sendKey)
            send.text = if (seconds > 0L) "($seconds)" else "获取验证码"
            send.isEnabled = !busy && seconds == 0L
            if (seconds > 0L) handler.postDelayed(this, 1000L)
        }
    }

    init {
        account.input.setText(initialAccount)
        account.input.filters = arrayOf(InputFilter.LengthFilter(16))
        password.input.filters = arrayOf(InputFilter.LengthFilter(16))
        phone.input.inputType = InputType.TYPE_CLASS_PHONE
        phone.input.filters =
            arrayOf(InputFilter.LengthFilter(11))
        code.input.inputType = InputType.TYPE_CLASS_NUMBER
        code.input.filters = arrayOf(InputFilter.LengthFilter(6))
        code.trailingAction(send)
        // Prefills the last phone recorded for this account. The text is set before the watchers
        // are attached, so it does not clear the code or the token.
        phone.input.setText(runtime.smsSendRecords.lastPhone("BIND", initialAccount))
        watch(account, true)
        watch(password, true)
        watch(phone, false)
        // Shows any cooldown left over from an earlier send for the same account and phone.
        tick.run()

        val content = OrangeUi.page(host, "绑定手机").apply {
            setPadding(paddingLeft, paddingTop, paddingRight, 0)
            OrangeUi.gap(this, 12)
        }
        content.addView(OrangeUi.infoBox(host).apply {
            background = null
            setPadding(0, OrangeUi.dp(host, 8), 0, OrangeUi.dp(host, 8))
            addView(account)
            addView(password)
            addView(phone)
            addView(code)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        val actionBar = OrangeUi.column(host).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, OrangeUi.dp(host, 12))
            addView(status)
            addView(OrangeUi.buttonRow(
                host,
                OrangeUi.authButton(host, "返回") { onExit() },
                bind,
            ))
        }
        host.setContentView(OrangePanel(
            host,
            content,
            onExit,
            actionBar,
        ))
    }

    /**
     * Every edit clears the code and hides the status, and it restarts tick because sendKey
     * depends on this text. Only account and password edits drop the token, since the token was
     * issued for those credentials.
     */
    private fun watch(field: OrangeField, clearToken: Boolean) {
        field.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (clearToken) token = ""
                code.input.text.clear()
                status.visibility = View.GONE
                handler.removeCallbacks(tick)
                tick.run()
            }
            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Recomputed from the trimmed text on each access, so the cooldown and the sent record apply
     * to one account and phone pair.
     */
    private val sendKey
        get() = SmsSendRecords.Key(
            "BIND",
            account.input.text.toString().trim(),
            phone.input.text.toString().trim(),
        )

    private fun message(text: String) { status.text = text; status.visibility = View.VISIBLE }

    /**
     * The checks run in order and only the first failing message is shown. The code format is
     * checked separately in submit.
     */
    private fun validInputs(): Boolean {
        val error = when {
            !InputValidator.isAccountValid(account.input.text.toString().trim()) ->
                "账号需为4～16位字母或数字"
            !InputValidator.isPasswordValid(password.input.text.toString()) -> "密码需为4～16位"
            !PhoneSecurityApi.isPhoneValid(phone.input.text.toString().trim()) -> "请输入正确的11位手机号"
            else -> null
        }
        if (error != null) message(error)
        return error == null
    }

    /**
     * Re-running tick makes the send button follow the busy state along with the fields and the
     * bind button.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        listOf(account, password, phone, code).forEach { it.setEditable(!value) }
        bind.isEnabled = !value
        handler.removeCallbacks(tick)
        tick.run()
    }

    /**
     * On failure the token is cleared, so the next attempt verifies the credentials again. A null
     * value shows a generic error instead of calling success.
     */
    private fun <T : Any> request(execute: (Callback<T>) -> Unit, success: (T) -> Unit) {
        val expected = ++version
        setBusy(true)
        execute(object : Callback<T> {
            override fun onSuccess(value: T?) {
                if (disposed || host.isFinishing || version != expected) return
                setBusy(false)
                if (value == null) message("服务响应无效") else success(value)
            }

            override fun onFailure(error: SdkError) {
                if (disposed || host.isFinishing || version != expected) return
                token = ""
                setBusy(false)
                message(error.message)
            }
        })
    }

    /**
     * Without a cached token this makes two requests in sequence: first the verification, then the
     * action inside its success callback.
     */
    private fun withToken(action: (String) -> Unit) {
        if (token.isNotBlank()) return action(token)
        request({
            runtime.verifyPhoneBindingAccount(
                account.input.text.toString().trim(),
                password.input.text.toString(),
                it,
            )
        }) {
            token = it
            action(it)
        }
    }

    private fun sendCode() {
        if (disposed || busy || !validInputs()) return
        val key = sendKey
        // Returns without any message while the cooldown for this pair is still running.
        if (runtime.smsSendRecords.remainingSeconds(key) > 0L) return
        withToken { accessToken ->
            request<Boolean>({
                runtime.mobileRequest(false, it, { api, _ ->
                    api.sendCode(
                        key.phone,
                        key.account,
                        1,
                        accessToken,
                    )
                    // Recorded only after api.sendCode returns inside the request block, so the
                    // record is skipped if that call throws.
                    runtime.smsSendRecords.sent(key)
                    true
                })
            }) {
                code.input.text.clear()
                message("验证码已发送，请注意查收")
            }
        }
    }

    private fun submit() {
        if (disposed || busy || !validInputs()) return
        val key = sendKey
        val verificationCode = code.input.text.toString()
        if (!PhoneSecurityApi.isCodeValid(verificationCode)) {
            return message("请输入4～6位数字验证码")
        }
        // Changing the account or phone after sending a code leads here, because the key no longer
        // matches the record.
        if (!runtime.smsSendRecords.wasSent(key)) return message("请先为当前账号和手机号获取验证码")
        withToken { accessToken ->
            request<Boolean>({
                runtime.mobileRequest(false, it, { api, _ ->
                    api.bind(key.phone, verificationCode, accessToken)
                })
            }) {
                // Disposes first so that late callbacks and ticks stop and the secrets are cleared
                // before the caller takes over.
                dispose()
                onBound(key.account)
            }
        }
    }

    /**
     * Raising version invalidates any request still in flight.
     */
    fun dispose() {
        disposed = true; version++; token = ""
        handler.removeCallbacks(tick)
        password.clearSecret()
        code.input.text.clear()
    }
}
