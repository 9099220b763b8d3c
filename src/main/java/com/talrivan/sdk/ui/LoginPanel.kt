/*
 * Shows the SDK's account sign-in screen and switches it between the account login form, the
 * quick-register form, a session-restore progress page, and the phone, bind-phone, recovery and
 * identity sub-flows. The auth runtime drives everything through one observer that calls render().
 * render() reads the auth state and the active sub-flow, then picks one screen. Fields such as
 * register, screen, savedAccount and the flow references carry state between rebuilds. onCreate
 * must seed that state before the first render, and onDestroy releases the sub-flows and cancels
 * an unfinished login only when the panel really closes.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.R
import com.talrivan.sdk.api.AuthState
import com.talrivan.sdk.auth.AuthCoordinator
import com.talrivan.sdk.auth.InputValidator
import java.security.SecureRandom

/**
 * defaultPhoneLogin only seeds preferPhone on a fresh start, and is ignored while a session is
 * being restored.
 */
internal class LoginPanel(
    host: Activity,
    private val defaultPhoneLogin: Boolean = false,
) :
    SdkPanel(host, "login") {
    private lateinit var submit: Button
    private lateinit var agreement: LoginAgreement
    private lateinit var toggle: Button
    private lateinit var status: TextView
    private lateinit var account: OrangeField
    private lateinit var password: OrangeField
    private lateinit var confirmation: OrangeField
    /**
     * Selects the quick-register form instead of account login. switchForm sets it, and
     * returnToLogin, returnFromIdentity and leaving the identity flow reset it to false.
     */
    private var register = false
    /**
     * Account text that survives form rebuilds and sub-flows. It is captured before leaving the
     * form and shown again when the login form is rebuilt.
     */
    private var savedAccount = ""
    /**
     * generatedAccount and generatedPassword fill the register form. They start empty after
     * switchForm(true) until the dice icon or a registration receipt fills them.
     */
    private var generatedAccount = ""
    private var generatedPassword = ""
    /**
     * One-shot request to open phone login. render clears it the first time the login form is
     * shown.
     */
    private var preferPhone = false
    /**
     * Set only when render sees SIGNED_IN, so onDestroy knows not to cancel auth.
     */
    private var completed = false
    /**
     * Holds "form", "restoring", "bind-phone" or "". Clearing it makes the next render rebuild the
     * form from scratch.
     */
    private var screen = ""
    private var phoneFlow: PhoneUiFlow? = null
    private var bindPage: LoginBindPhonePage? = null
    private var identityFlow: IdentityFlow? = null

    /**
     * Kept as one lambda instance so the same reference is passed to observe and later to
     * removeObserver.
     */
    private val observer: () -> Unit = { render() }
    private val runtime get() = LXGameSDK.runtime

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without a runtime nothing can be rendered, so the panel closes at once.
        if (runtime == null) { finish(); return }
        register = state?.getBoolean("register") ?: false
        // Saved instance state wins; otherwise the last login's account is used.
        savedAccount = state?.getString("account") ?: runtime?.auth?.lastLogin?.account.orEmpty()
        preferPhone = state?.getBoolean("phoneLogin") ?: (defaultPhoneLogin && runtime?.auth?.state != AuthState.RESTORING)
        runtime?.observe(observer)
        render()
    }

    /**
     * Rebuilds the whole form tree and reassigns every lateinit view field. It must run before
     * updateActions, submit or status updates touch those fields.
     */
    private fun showForm() {
        val content = OrangeUi.page(this, if (register) "快速注册" else "账号登录")
        content.gravity = Gravity.CENTER_HORIZONTAL
        content.setPadding(OrangeUi.dp(this, 29), content.paddingTop, OrangeUi.dp(this, 29), 0)
        OrangeUi.gap(content, 28)
        account = OrangeField(this, "用户名", "请输入账号", loginField = true)
        password = OrangeField(this, "密码", "请输入密码", true, loginField = true, forgot = !register)
        confirmation = OrangeField(this, "确认密码", "再次输入", true)
        // Register mode shows the generated account; login mode shows the carried-over
        // savedAccount.
        account.input.setText(if (register) generatedAccount else savedAccount)
        if (register) {
            password.input.setText(generatedPassword)
            password.showPassword()
        }
        if (register) {
            content.addView(account)
        } else {
            val bindButton = OrangeUi.text(this, "绑定", 15f, Color.rgb(238, 116, 18)).apply {
                gravity = Gravity.CENTER
                includeFontPadding = false
                setOnClickListener { showBindPhone() }
            }
            val bindHost = FrameLayout(this).apply {
                clipChildren = false
                addView(account, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                addView(bindButton, FrameLayout.LayoutParams(OrangeUi.dp(context, 40), OrangeUi.dp(context, 36)))
            }
            // Keeps the bind label just to the right of the account input row, vertically centred.
            bindHost.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val inputRow = account.input.parent as View
                // Horizontal position is the account row's left edge plus the right edge of the
                // input's container, plus a 6dp gap.
                bindButton.x = account.left + inputRow.right + OrangeUi.dp(this, 6).toFloat()
                bindButton.y = account.top + (account.height - bindButton.height) / 2f
            }
            content.addView(bindHost, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        content.addView(password)
        password.input.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // The keyboard's Done action submits the form just like the main button.
        password.input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }
        account.loginLayout()
        if (register) {
            account.trailingIcon(R.drawable.lx_ui_dice, "重新生成账号和密码") {
                // Pressing the dice is ignored while a request is running, so the fields cannot
                // change under an active submission.
                if (runtime?.auth?.isBusy != true) {
                    generateCredentials()
                    account.input.setText(generatedAccount)
                    password.input.setText(generatedPassword)
                    password.input.setSelection(password.input.text.length)
                    status.text = ""
                    status.visibility = View.GONE
                }
            }
        }
        password.loginLayout()
        account.gravity = Gravity.CENTER
        password.gravity = Gravity.CENTER
        account.setPadding(0, 0, 0, 0)
        password.setPadding(0, 0, 0, 0)
        status = OrangeUi.text(this, "", 14f, OrangeUi.error).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        if (!register) {
            // The login form fills the password once now, then again on every change to the
            // account text.
            prefillPassword()
            account.input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = prefillPassword()
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        content.addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // Only the login form gets extra space above the status line.
            if (!register) topMargin = OrangeUi.dp(this@LoginPanel, 6)
        })
        val footer = OrangeUi.column(this).apply {
            setPadding(content.paddingLeft, 0, content.paddingRight, OrangeUi.dp(this@LoginPanel, 12))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        agreement = LoginAgreement(this)
        footer.addView(agreement, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(this, 32)))
        submit = OrangeUi.authButton(this, if (register) "快速注册" else "登录游戏") { submit() }
        footer.addView(submit)
        toggle = OrangeUi.authLink(this, "手机登录") { showPhoneLogin() }
        // This link opens the form opposite to the current one.
        val switchLink = OrangeUi.authLink(this, if (register) "账号登录" else "快速注册") { switchForm(!register) }
        val links = LinearLayout(this).apply {
            addView(toggle)
            if (!register) addView(OrangeUi.authLink(this@LoginPanel, "忘记密码") { showForgot() })
            addView(switchLink)
        }
        footer.addView(links, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(OrangePanel(this, content, footer = footer))
        // Marks the form as current so render does not rebuild it again.
        screen = "form"
    }

    /**
     * Fills the password only when the typed account equals the last login's account and that
     * login was not by phone. Example: with a last login of "abc", typing "abc" restores its
     * password and typing "abcd" clears the field. clearSecret runs first on every call.
     */
    private fun prefillPassword() {
        val prefill = runtime?.auth?.lastLogin
            ?.takeIf { !it.phoneLogin && it.account == account.input.text.toString() }
            ?.password.orEmpty()
        password.clearSecret()
        password.input.setText(prefill)
    }

    /**
     * Forces the register form to be showing, then displays the receipt's credentials. The saving
     * flag makes the screenshot start at most once per receipt. The callback always reports the
     * result to auth, but shows the toast only if this receipt is still the pending one.
     */
    private fun showRegistrationReceipt(receipt: AuthCoordinator.PendingRegistration) {
        val auth = runtime?.auth ?: return
        if (!register || screen != "form") {
            register = true
            generatedAccount = receipt.account
            generatedPassword = receipt.password
            showForm()
        }
        account.input.setText(receipt.account)
        password.input.setText(receipt.password)
        password.showPassword()
        if (receipt.ready && !receipt.saving && !receipt.manualSave) {
            receipt.saving = true
            RegistrationScreenshot.save(this, receipt.account, receipt.password) { saved ->
                if (auth.pendingRegistration === receipt) {
                    if (saved) Toast.makeText(host.applicationContext, "账号密码已保存到相册，请妥善保管", Toast.LENGTH_LONG).show()
                }
                auth.registrationReceiptSaved(receipt, saved)
            }
        }
    }

    /**
     * Account is "cq" plus 8 random digits, such as "cq04718253". The password is 2 letters from
     * this set (which omits I, O, l and o) followed by 4 digits, such as "Hk3907".
     */
    private fun generateCredentials() {
        val random = SecureRandom()
        generatedAccount = "cq" + (1..8).map { random.nextInt(10) }.joinToString("")
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz"
        val prefix = (1..2).map { letters[random.nextInt(letters.length)] }.joinToString("")
        val digits = (1..4).map { random.nextInt(10) }.joinToString("")
        generatedPassword = prefix + digits
    }

    /**
     * Ignored while busy. The isInitialized checks allow the call before showForm has ever run.
     */
    private fun switchForm(quick: Boolean) {
        if (runtime?.auth?.isBusy == true) return
        if (!register && ::account.isInitialized) savedAccount = account.input.text.toString()
        if (::password.isInitialized) password.clearSecret()
        register = quick
        if (quick) {
            generatedAccount = ""
            generatedPassword = ""
        }
        // An empty screen forces render to build the newly selected form.
        screen = ""
        runtime?.auth?.clearMessage()
        render()
    }

    /**
     * Reads the account and password fields directly, so the form must already be built.
     * The phone flow's quick-register link lands on the quick-register form.
     */
    private fun showPhoneLogin() {
        if (runtime?.auth?.isBusy == true) return
        if (!register) savedAccount = account.input.text.toString()
        password.clearSecret()
        phoneFlow = PhoneUiFlow(
            this,
            PhoneUiFlow.Page.LOGIN,
            onExit = { returnToLogin() },
            onRegister = { phoneFlow = null; switchForm(true) },
        )
    }

    /**
     * A pending registration waiting for a manual save takes priority: the button then continues
     * it, even while busy. Otherwise the agreement and field checks must pass before auth.submit.
     */
    private fun submit() {
        val auth = runtime?.auth ?: return
        auth.pendingRegistration?.takeIf { it.manualSave }?.let { auth.continueRegistration(it); return }
        if (auth.isBusy) return
        if (!agreement.requireAccepted()) return
        val accountText = account.input.text.toString()
        val passwordText = password.input.text.toString()
        val error = when {
            !InputValidator.isAccountValid(accountText) -> "账号需为 4–16 位字母或数字"
            !InputValidator.isPasswordValid(passwordText) -> "密码需为 4–16 位"
            else -> null
        }
        if (error != null) {
            status.text = error
            status.visibility = View.VISIBLE
            return
        }
        // The result arrives through the observer and render, not through this callback.
        auth.submit(accountText, passwordText, register) { }
        // If a request actually started, secrets are wiped. A register password stays visible so
        // the user can still see it.
        if (auth.isBusy) {
            if (!register) password.clearSecret()
            confirmation.clearSecret()
        }
    }

    /**
     * Order matters: signed-in, real-name and restore states take over before any sub-flow or the
     * form. A running phone flow or bind page keeps the screen, and only otherwise is the form
     * shown and refreshed.
     */
    private fun render() {
        val auth = runtime?.auth ?: return
        if (auth.state == AuthState.SIGNED_IN) { completed = true; finish(); return }
        // While the real-name check runs, whatever is on screen is left unchanged.
        if (auth.state == AuthState.REAL_NAME_CHECKING) return
        if (auth.state == AuthState.REAL_NAME_REQUIRED) {
            phoneFlow?.dispose()
            phoneFlow = null
            // An identity flow is created only once, even though render runs on every auth change.
            if (identityFlow == null) {
                identityFlow = IdentityFlow(this, runtime ?: return, { returnFromIdentity() }, null, runtime?.currentIdentityInfo())
            }
            return
        }
        // Reached once the state leaves REAL_NAME_REQUIRED. The identity UI is discarded and the
        // next form is the login form.
        identityFlow?.let {
            it.dispose()
            identityFlow = null
            screen = ""
            register = false
        }
        if (auth.state == AuthState.RESTORING) {
            if (screen != "restoring") showRestoreProgress()
            // Restore starts only if auth is idle, so repeated renders do not start it again.
            if (!auth.isBusy) auth.restore()
            return
        }
        // An active phone flow is told about the change and keeps control of the screen.
        phoneFlow?.let { it.authChanged(); return }
        bindPage?.let { return }
        if (screen != "form") showForm()
        if (preferPhone && !register) { preferPhone = false; showPhoneLogin(); return }
        auth.pendingRegistration?.let { showRegistrationReceipt(it) }
        val busy = auth.isBusy
        updateActions()
        // Muted colour marks progress text while busy; anything else is shown as an error.
        status.setTextColor(if (busy && auth.pendingRegistration?.manualSave != true) OrangeUi.muted else OrangeUi.error)
        status.text = when {
            // Any message containing this code is replaced by a readable text, and the sign-out
            // notice is hidden.
            auth.message.contains("INVALID_CREDENTIALS") -> "账号或密码不正确，请重新输入"
            auth.message == "已退出登录" -> ""
            else -> auth.message
        }
        status.visibility = if (status.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Locks the inputs while busy and chooses the button label. Example: in register mode, if
     * registeredAccount is "cq12345678" and the field still shows it, the label reads "重试登录".
     */
    private fun updateActions() {
        val auth = runtime?.auth ?: return
        val busy = auth.isBusy
        val retry = register && (auth.registeredAccount == account.input.text.toString())
        account.setEditable(!busy)
        password.setEditable(!busy)
        confirmation.setEditable(!busy)
        confirmation.visibility = View.GONE
        // While busy the button stays usable only for continuing a registration that waits for a
        // manual save.
        submit.isEnabled = !busy || auth.pendingRegistration?.manualSave == true
        submit.alpha = if (submit.isEnabled) 1f else 0.65f
        toggle.isEnabled = !busy
        submit.text = when {
            auth.pendingRegistration?.manualSave == true -> "继续登录"
            busy -> if (register) "处理中…" else "正在登录…"
            retry -> "重试登录"
            register -> "快速注册"
            else -> "登录游戏"
        }
    }

    /**
     * Opens at most one bind page, and never while busy.
     */
    private fun showBindPhone() {
        if (runtime?.auth?.isBusy == true || bindPage != null) return
        savedAccount = account.input.text.toString()
        password.clearSecret()
        screen = "bind-phone"
        bindPage = LoginBindPhonePage(
            this,
            initialAccount = savedAccount,
            onBound = {
                savedAccount = it
                closeBindPhone()
                status.setTextColor(OrangeUi.muted)
                status.text = "手机绑定成功，请登录"
                status.visibility = View.VISIBLE
            },
            onExit = { closeBindPhone() },
        )
    }

    /**
     * Clearing screen makes render rebuild the login form.
     */
    private fun closeBindPhone() {
        bindPage?.dispose()
        bindPage = null
        screen = ""
        render()
    }

    /**
     * A completed reset returns to the login form with the password-reset
     * notice.
     */
    private fun showForgot() {
        if (runtime?.auth?.isBusy == true) return
        savedAccount = account.input.text.toString()
        password.clearSecret()
        phoneFlow = PhoneUiFlow(
            this,
            PhoneUiFlow.Page.RECOVER,
            onExit = { returnToLogin() },
            initialAccount = savedAccount,
            onReset = { returnToLogin(showReset = true) },
        )
    }

    /**
     * Resets to the login form for the last login, preferring phone login if that login was by
     * phone. The form itself is rebuilt by a later render once screen is cleared.
     */
    private fun returnFromIdentity() {
        val auth = runtime?.auth ?: return
        identityFlow = null
        register = false
        screen = ""
        savedAccount = auth.lastLogin?.account.orEmpty()
        preferPhone = auth.lastLogin?.phoneLogin == true
        generatedPassword = ""
        auth.cancel()
    }

    /**
     * render runs first so the reset notice lands on the rebuilt form's status and overrides any
     * auth message.
     */
    private fun returnToLogin(showReset: Boolean = false) {
        phoneFlow = null
        screen = ""
        register = false
        render()
        if (showReset) {
            status.text = "密码已重置，请使用新密码登录"
            status.setTextColor(OrangeUi.muted)
            status.visibility = View.VISIBLE
        }
    }

    /**
     * Sizes scale by the compact factor, capped at 1.2, and sized() rounds to the nearest integer.
     * Example: with factor 1.1, sized(32) gives 35.7, which truncates to 35.
     */
    private fun showRestoreProgress() {
        val auth = runtime?.auth ?: return
        val factor = OrangeUi.compactSizeFactor(this).coerceAtMost(1.2f)
        fun sized(value: Int): Int = (value * factor + 0.5f).toInt()
        val content = OrangeUi.page(this, "欢迎回来")
        content.gravity = Gravity.CENTER_HORIZONTAL
        (content.getChildAt(0) as TextView).run {
            textSize = 16f * factor
            layoutParams.height = OrangeUi.dp(context, sized(32))
        }
        content.setPadding(
            OrangeUi.dp(content.context, sized(16)), OrangeUi.dp(content.context, sized(12)),
            OrangeUi.dp(content.context, sized(16)), 0,
        )
        OrangeUi.gap(content, sized(4))
        val record = auth.lastLogin
        // Phone logins show the phone number instead of the account.
        val account = if (record?.phoneLogin == true) record.phone else record?.account.orEmpty()
        content.addView(
            OrangeUi.text(content.context, account, 14f * factor, Color.WHITE).apply { gravity = Gravity.CENTER },
        )
        OrangeUi.gap(content, sized(22))
        content.addView(
            OrangeUi.text(content.context, "正在连接你的账号，请稍候…", 12f * factor, Color.WHITE)
                .apply { gravity = Gravity.CENTER },
        )
        OrangeUi.gap(content, sized(6))
        content.addView(
            StoneProgress(content.context, factor),
            LinearLayout.LayoutParams(OrangeUi.dp(content.context, sized(214)), OrangeUi.dp(content.context, sized(23))),
        )
        OrangeUi.gap(content, sized(10))
        content.addView(
            OrangeUi.text(content.context, "正在安全登录…", 12f * factor).apply { gravity = Gravity.CENTER },
        )
        val page = OrangeUi.column(this).apply {
            setPadding(0, 0, OrangeUi.dp(context, 10), 0)
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        screen = "restoring"
        setContentView(OrangePanel(
            this,
            page,
            footer = null,
            designWidthDp = sized(300),
            designHeightDp = sized(190),
            backgroundScaleType = ImageView.ScaleType.FIT_XY,
        ))
    }

    /**
     * Back closes the innermost open layer first: bind page, then identity flow, then phone flow.
     * Only after that does the panel itself go back.
     */
    override fun onBackPressed() {
        when {
            bindPage != null -> closeBindPhone()
            identityFlow != null -> identityFlow?.back()
            phoneFlow != null -> phoneFlow?.back()
            else -> super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The live account text is saved only in login mode; otherwise savedAccount is saved.
        outState.putString("account", if (!register && ::account.isInitialized) account.input.text.toString() else savedAccount)
        outState.putBoolean("register", register)
        // This is true only when the phone flow is on its login page, so a recreated panel reopens
        // phone login.
        outState.putBoolean("phoneLogin", phoneFlow?.isLoginPage == true)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        generatedPassword = ""
        bindPage?.dispose()
        bindPage = null
        phoneFlow?.dispose()
        phoneFlow = null
        identityFlow?.dispose()
        runtime?.removeObserver(observer)
        // This block runs only on a real close, not on a configuration change. An unfinished login
        // is then cancelled with sign-out unless sign-in completed.
        if (isFinishing && !isChangingConfigurations) {
            runtime?.loginPageClosed()
            if (!completed && runtime?.auth?.state != AuthState.SIGNED_IN) runtime?.auth?.cancel(notifyHost = true)
        }
        super.onDestroy()
    }
}
