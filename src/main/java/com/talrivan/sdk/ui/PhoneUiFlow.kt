/*
 * Drives the phone-based login, password recovery, password reset, phone binding and phone
 * unbinding screens inside one SDK panel, rebuilding the form whenever the page changes. show()
 * builds the views for the current page, sendCode() and submit() validate the input and start
 * server requests, and tick keeps the code button's countdown in step with the SMS send records.
 * Requests go through requestWithCallback, which bumps a version counter so that any callback
 * arriving after a newer request, dispose() or a finishing host is ignored. Recovery is two steps:
 * RECOVER checks the code and binding, then RESET sends the new password with the saved code.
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
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkRuntime
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.auth.InputValidator
import com.talrivan.sdk.auth.SmsSendRecords
import com.talrivan.sdk.network.ApiException
import com.talrivan.sdk.network.MobileApi
import com.talrivan.sdk.network.PhoneBindingInfo
import com.talrivan.sdk.network.PhoneSecurityApi

/**
 * Holds mutable page state, so one instance moves between RECOVER and RESET; onExit, onRegister
 * and onReset are the ways out, and each is called only after dispose() has run.
 */
internal class PhoneUiFlow(
    private val host: SdkPanel,
    private var page: Page,
    private val onExit: () -> Unit,
    private val onRegister: (() -> Unit)? = null,
    private val returnLabel: String = "返回登录",
    private val initialAccount: String = "",
    private val accountLocked: Boolean = false,
    private val onReset: (() -> Unit)? = null,
    private val boundPhone: String = ""
) {
    enum class Page { LOGIN, RECOVER, RESET, BIND, UNBIND }

    private val runtime: SdkRuntime? get() = LXGameSDK.runtime
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts as initialAccount; sendCode() and submit() overwrite it from the account field (or
     * initialAccount) before using it in requests.
     */
    private var loginName = initialAccount
    private lateinit var first: OrangeField
    private lateinit var second: OrangeField
    private lateinit var status: TextView
    private var send: Button? = null
    private var submitButton: Button? = null
    private var accountField: OrangeField? = null
    private var agreement: LoginAgreement? = null
    /**
     * True while a request is in flight; it locks the inputs and the submit button and makes
     * back() and the login links do nothing.
     */
    private var busy = false
    private var disposed = false
    /**
     * Incremented on every request and on dispose(); callbacks compare it with the value they
     * captured and drop their result if it has changed.
     */
    private var version = 0
    /**
     * The verification code accepted on the RECOVER page; RESET submits it with the new password,
     * and back() and dispose() clear it.
     */
    private var resetCode = ""
    private var unbindDialog: SdkOverlay? = null
    val isLoginPage: Boolean get() = page == Page.LOGIN

    /**
     * Shows the remaining seconds, e.g. "(42)", while the record for the current key is counting
     * down, and shows "验证码" otherwise; the button is enabled only when the wait is 0 and no
     * request is busy.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (disposed) return
            val records = runtime?.smsSendRecords
            val left = records?.remainingSeconds(sendKey()) ?: 0L
            send?.text = if (left > 0) "($left)" else "验证码"
            send?.isEnabled = !busy && left == 0L
            // 剩余秒数和忙碌状态共同决定按钮展示，只有倒计时未结束时才安排下一秒。
            if (left > 0) handler.postDelayed(this, 1_000)
        }
    }

    init {
        show()
        // 找回密码且账号已知时，预填服务端返回的脱敏手机号；用户已输入时不覆盖。
        if (page == Page.RECOVER && loginName.isNotBlank()) prefillBoundPhone()
    }

    // 重置页沿用找回页的发送记录。
    private fun sendKey() = SmsSendRecords.Key(if (page == Page.RESET) "RECOVER" else page.name, accountField?.input?.text?.toString()?.trim() ?: initialAccount, first.input.text.toString().trim())

    // 按账号查询绑定信息，仍停留在找回页且账号未变时才预填手机号。
    private fun prefillBoundPhone() {
        val sdk = runtime ?: return
        val account = loginName
        val current = version
        // Passes accountLocked as mobileRequest's first argument; failures are ignored, so the
        // phone field is simply left empty.
        sdk.mobileRequest(accountLocked, object : Callback<PhoneBindingInfo?> {
            override fun onSuccess(value: PhoneBindingInfo?) {
                // Every check guards against stale data: the account text must still equal the
                // queried account, the version must be unchanged and the user must not have typed
                // a phone already.
                if (!disposed && !host.isFinishing && current == version &&
                    page == Page.RECOVER && (accountField?.input?.text?.toString()?.trim() == account) &&
                    first.input.text.isEmpty() && value != null && value.bound && value.safeMobile.isNotBlank()
                ) {
                    first.input.setText(value.safeMobile)
                }
            }
            override fun onFailure(error: SdkError) = Unit
        }) { api, _ -> api.bindingInfo(account) }
    }

    private fun message(text: String?) { status.text = text; status.visibility = View.VISIBLE }
    /**
     * UNBIND keeps the phone field read-only and a locked account stays read-only, even when not
     * busy; re-running tick refreshes the send button at once.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        first.setEditable(!value && page != Page.UNBIND); second.setEditable(!value)
        accountField?.setEditable(!value && !accountLocked); submitButton?.isEnabled = !value
        handler.removeCallbacks(tick); tick.run()
    }
    /**
     * The flag passed first is true for BIND, UNBIND or a locked account; block runs with the API
     * and a possibly null token.
     */
    private fun <T> request(block: (MobileApi, String?) -> T, success: (T) -> Unit) {
        val sdk = runtime ?: return
        requestWithCallback({ callback -> sdk.mobileRequest(page == Page.BIND || page == Page.UNBIND || accountLocked, callback, block) }, success)
    }

    // 版本号使过期回调失效；成功时交给 success，失败时显示错误信息。
    private fun <T> requestWithCallback(execute: (Callback<T>) -> Unit, success: (T) -> Unit) {
        // Captured before setBusy and execute, so a callback from an older request cannot clear
        // busy or show a message for this one.
        version += 1
        val current = version
        setBusy(true)
        execute(object : Callback<T> {
            override fun onSuccess(value: T?) {
                if (disposed || current != version || host.isFinishing) return
                setBusy(false)
                // A null result shows an invalid-response message instead of calling success.
                value?.let(success) ?: message("服务响应无效")
            }
            override fun onFailure(error: SdkError) { if (!disposed && current == version && !host.isFinishing) { setBusy(false); message(error.message) } }
        })
    }

    private fun sendCode() {
        // Ignores taps while busy or while the send record for the current account and phone is
        // still counting down.
        if (busy || (runtime?.smsSendRecords?.remainingSeconds(sendKey()) ?: 0L) > 0) return
        // 解绑需要完整的绑定手机号。
        if (page == Page.UNBIND && !PhoneSecurityApi.isPhoneValid(boundPhone)) {
            message("未获取到完整绑定手机号，请返回个人中心重试")
            return
        }
        val phone = first.input.text.toString().trim()
        if (!PhoneSecurityApi.isPhoneValid(phone)) { message("请输入正确的11位手机号"); return }
        loginName = accountField?.input?.text?.toString()?.trim() ?: initialAccount
        if (page == Page.RECOVER && loginName.isBlank()) { message("请输入要找回的账号"); return }
        // The purpose value is passed unchanged to sendCode; LOGIN and RESET send null.
        val purpose = when (page) { Page.BIND -> 1; Page.RECOVER -> 2; Page.UNBIND -> 11; else -> null }
        // The key is taken before the request, so the record matches the account and phone used
        // for this send even if the fields change meanwhile.
        val key = sendKey()
        val records = runtime?.smsSendRecords ?: return
        request({ api, token ->
            // 手机找回密码须先确认该账号已绑定手机。
            if (page == Page.RECOVER && !api.isBound(loginName)) {
                throw ApiException(SdkError(SdkError.Code.BUSINESS_ERROR, "该账号未绑定手机，无法通过手机找回密码"))
            }
            // The send is recorded only if api.sendCode returns without throwing; on success the
            // code field is cleared and tick starts the countdown.
            api.sendCode(phone, loginName, purpose, token).also { records.sent(key) }
        }) { second.input.text.clear(); message("验证码已发送，请注意查收"); tick.run() }
    }

    private fun submit() {
        if (busy) return
        // 手机登录前须已同意用户协议。
        if (page == Page.LOGIN && agreement?.requireAccepted() != true) return
        if (page == Page.UNBIND) {
            // The code is checked here, before the confirm dialog opens, and is read again so the
            // dialog uses the value as it was when tapped.
            if (!PhoneSecurityApi.isCodeValid(second.input.text.toString())) { message("请输入4～6位数字验证码"); return }
            // 须先为当前绑定手机号发送过验证码。
            if (runtime?.smsSendRecords?.wasSent(sendKey()) != true) { message("请先获取解绑验证码"); return }
            val code = second.input.text.toString()
            // Only one confirm dialog at a time; its dismiss listener clears the field so it can
            // be opened again.
            if (unbindDialog != null) return
            unbindDialog = NoticeDialog(host, "确认解绑手机", "解绑后将无法通过该手机号登录或找回密码，确定解绑？", "确认解绑", "取消") {
                // Unbind uses the boundPhone constructor value, not the field text, which may be a
                // placeholder.
                request({ api, token -> api.unbind(boundPhone, code, requireNotNull(token)) }) { Toast.makeText(host, "手机解绑成功", Toast.LENGTH_SHORT).show(); dispose(); onExit() }
            }.also { it.setOnDismissListener { unbindDialog = null }; it.show() }
            return
        }
        if (page == Page.RESET) {
            // On RESET the first field holds the new password and the second holds the
            // confirmation, both masked.
            val password = first.input.text.toString()
            if (!InputValidator.isPasswordValid(password)) { message("密码需为4–16位"); return }
            if (password != second.input.text.toString()) { message("两次输入的密码不一致"); return }
            if (resetCode.isEmpty()) { message("请返回获取验证码"); return }
            val sdk = runtime ?: return
            // 只有服务端接受新密码后才关闭流程；失败时保留输入。
            requestWithCallback({ callback -> sdk.resetPassword(loginName, resetCode, password, accountLocked, callback) }) {
                Toast.makeText(host, "密码已重设，请使用新密码登录", Toast.LENGTH_LONG).show()
                dispose()
                (onReset ?: onExit)()
            }
            return
        }
        val phone = first.input.text.toString().trim()
        val code = second.input.text.toString()
        loginName = accountField?.input?.text?.toString()?.trim() ?: initialAccount
        if (!PhoneSecurityApi.isPhoneValid(phone)) { message("请输入正确的11位手机号"); return }
        if (!PhoneSecurityApi.isCodeValid(code)) { message("请输入4～6位数字验证码"); return }
        // 每个账号和手机号都有独立发送记录；切换任一字段后必须重新获取当前组合验证码。
        if (runtime?.smsSendRecords?.wasSent(sendKey()) != true) { message("请先为当前账号和手机号获取验证码"); return }
        when (page) {
            Page.BIND -> request({ api, token -> api.bind(phone, code, requireNotNull(token)) }) { Toast.makeText(host, "手机绑定成功", Toast.LENGTH_SHORT).show(); dispose(); onExit() }
            // 确认账号已绑定手机后保存验证码，进入重置密码页。
            Page.RECOVER -> request({ api, _ -> api.isBound(loginName) }) { bound ->
                if (!bound) message("该账号未绑定手机，无法通过手机找回密码")
                else { resetCode = code; clearSecrets(); page = Page.RESET; show() }
            }
            // Login does not use requestWithCallback; busy is set here, and authChanged() later
            // copies auth.isBusy and auth.message back.
            Page.LOGIN -> {
                val sdk = runtime ?: return
                setBusy(true)
                sdk.auth.submitPhone(phone) { sdk.mobileApi.login(phone, code) }
            }
            else -> Unit
        }
    }

    /**
     * Called from outside when auth state changes; it acts only on an undisposed LOGIN page.
     */
    fun authChanged() { if (page == Page.LOGIN && !disposed) { val auth = runtime?.auth ?: return; setBusy(auth.isBusy); if (auth.message.isNotEmpty()) message(auth.message) } }

    private fun show() {
        // Clears the view references from the previous page, because RECOVER adds an account field
        // and RESET has no send button.
        send = null; accountField = null; val reset = page == Page.RESET
        val title = when (page) { Page.LOGIN -> "手机登录"; Page.RECOVER -> "找回密码"; Page.RESET -> "重设密码"; Page.BIND -> "绑定手机"; Page.UNBIND -> "解绑手机" }
        val body = OrangeUi.page(host, title)
        // 找回页缩小底部内边距和顶部间隔。
        if (page == Page.RECOVER) body.setPadding(body.paddingLeft, body.paddingTop, body.paddingRight, OrangeUi.dp(host, 8))
        OrangeUi.gap(body, if (page == Page.RECOVER) 10 else 28)
        // 找回页额外显示账号输入框。
        if (page == Page.RECOVER) {
            val account = OrangeField(host, "账号", "请输入账号")
            account.input.setText(loginName); account.setEditable(!accountLocked); accountField = account; body.addView(account)
        }
        // The third OrangeField argument is true only on RESET, the page whose fields hold
        // passwords.
        first = OrangeField(host, if (reset) "新密码" else if (page == Page.UNBIND) "已绑手机" else "手机号", if (reset) "请输入新密码" else "请输入手机号", reset)
        second = OrangeField(host, if (reset) "确认密码" else "验证码", if (reset) "再次输入新密码" else "验证码", reset)
        body.addView(first)
        if (!reset) {
            // Phone input is capped at 11 characters and codes at 6 digits, matching the
            // validator's messages.
            first.input.inputType = InputType.TYPE_CLASS_PHONE
            first.input.filters = arrayOf(InputFilter.LengthFilter(11))
            second.input.inputType = InputType.TYPE_CLASS_NUMBER
            second.input.filters = arrayOf(InputFilter.LengthFilter(6))
            send = OrangeUi.button(host, "验证码") { sendCode() }.apply { textSize = 12f; setPadding(0, 0, 0, 0) }
            second.trailingAction(requireNotNull(send))
        }
        if (page == Page.UNBIND) {
            // 解绑页直接显示绑定手机号，不可编辑。
            first.input.filters = emptyArray()
            first.input.inputType = InputType.TYPE_CLASS_TEXT
            first.input.setText(if (boundPhone.isBlank()) "已绑定（号码待获取）" else boundPhone)
            first.input.textSize = 14f
            first.setEditable(false)
        }
        if (!reset) {
            if (page != Page.UNBIND) {
                // Prefills the last phone recorded for this page and account; on LOGIN it falls
                // back to the last login's phone, and otherwise it leaves the field empty.
                first.input.setText(
                    runtime?.smsSendRecords?.lastPhone(page.name, loginName)?.takeIf { it.isNotBlank() }
                        ?: if (page == Page.LOGIN) runtime?.auth?.lastLogin?.phone.orEmpty() else ""
                )
            }
            val watcher = object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Any edit to the phone or account changes the send key, so the countdown is
                // refreshed for the new pair at once.
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { handler.removeCallbacks(tick); tick.run() }
                override fun afterTextChanged(s: Editable?) {} }
            first.input.addTextChangedListener(watcher); accountField?.input?.addTextChangedListener(watcher)
        }
        body.addView(second)
        // Hidden until message() sets text; the polite live region lets accessibility services
        // read errors aloud.
        status = OrangeUi.text(host, "", 14f, OrangeUi.error).apply { gravity = Gravity.CENTER; visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // 找回与解绑页的状态文字放在底部区域，其余页面放在表单中。
        if (page != Page.RECOVER && page != Page.UNBIND) body.addView(status)

        val footer = OrangeUi.column(host).apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(body.paddingLeft, 0, body.paddingRight, OrangeUi.dp(host, 12)) }
        if (page == Page.RECOVER || page == Page.UNBIND) footer.addView(status)
        val submitLabel = when (page) { Page.LOGIN -> "登录游戏"; Page.RECOVER -> "下一步"; Page.BIND -> "确认绑定"; Page.RESET -> "确认重置"; Page.UNBIND -> "确认解绑" }
        // 登录页显示用户协议。
        agreement = if (page == Page.LOGIN) LoginAgreement(host) else null
        agreement?.let { footer.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(host, 32))) }
        // Unbind uses the plain button style and the other pages use the auth style; both call
        // submit().
        val confirm = if (page == Page.UNBIND) OrangeUi.button(host, submitLabel) { submit() } else OrangeUi.authButton(host, submitLabel) { submit() }
        submitButton = confirm
        // 解绑按钮固定为 140dp×48dp。
        if (page == Page.UNBIND) footer.addView(confirm, LinearLayout.LayoutParams(OrangeUi.dp(host, 140), OrangeUi.dp(host, 48)))
        else footer.addView(confirm)
        if (page == Page.LOGIN) {
            val links = LinearLayout(host)
            // The login links do nothing while busy, and they dispose this flow before handing
            // control to the other screen.
            links.addView(OrangeUi.authLink(host, "快速注册") { if (!busy) { dispose(); onRegister?.invoke() } })
            links.addView(OrangeUi.authLink(host, "账号登录") { if (!busy) { dispose(); onExit() } })
            footer.addView(links, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        } else {
            // Unlisted pages (RECOVER) use the returnLabel given by the caller.
            val backLabel = when (page) { Page.BIND -> "返回账号中心"; Page.UNBIND -> "返回个人中心"; Page.RESET -> "返回手机验证"; else -> returnLabel }
            // 非登录页在底部显示返回链接。
            footer.addView(OrangeUi.link(host, backLabel) { back() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(host, 48)))
        }
        // No panel back action is given on LOGIN or RECOVER; other pages route it to back().
        val backAction: (() -> Unit)? = if (page == Page.LOGIN || page == Page.RECOVER) null else { { back() } }; host.setContentView(OrangePanel(host, body, backAction, footer))
        // Removes any pending tick from the previous page before running it again, so at most one
        // countdown loop runs.
        handler.removeCallbacks(tick)
        tick.run()
    }

    /**
     * Bumping the version makes all pending callbacks drop their results; after this, tick returns
     * at once.
     */
    fun dispose() { unbindDialog?.dismiss(); unbindDialog = null; disposed = true; version += 1; resetCode = ""; handler.removeCallbacks(tick); clearSecrets() }
    /**
     * Clears only the fields that have been assigned, leaving the phone and code or password
     * inputs empty.
     */
    private fun clearSecrets() { if (::first.isInitialized) first.input.text.clear(); if (::second.isInitialized) second.input.text.clear() }
    /**
     * From RESET, back returns to RECOVER without the saved code; from LOGIN it closes the host;
     * from other pages it disposes and calls onExit.
     */
    fun back() {
        // 请求进行中时忽略返回。
        if (busy) return
        clearSecrets()
        // 登录页返回即关闭面板。
        if (page == Page.LOGIN) { dispose(); host.finish(); return }
        if (page == Page.RESET) { resetCode = ""; page = Page.RECOVER; show(); return }
        if (!busy) { dispose(); onExit() }
    }
}
