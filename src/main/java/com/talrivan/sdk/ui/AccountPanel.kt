/*
 * Shows the signed-in user's account centre: the account name, then rows for changing the
 * password, binding a phone, identity verification and logging out. Tapping a row can swap the
 * whole panel for a phone or identity sub-flow, and closing that flow rebuilds the account page
 * through showAccount. Loads run in the background, so viewVersion and security.invalidate() are
 * bumped every time the view is replaced, which makes results from an older view be dropped. The
 * runtime observer calls render, which closes the panel once no user info is left. Saved state
 * brings back an open identity flow, or the binding page of a still unbound phone, only for the
 * same user id.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.R
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.network.IdentityInfo
import com.talrivan.sdk.network.IdentityStatus

internal class AccountPanel(host: Activity) : SdkPanel(host, "account") {
    private lateinit var accountName: TextView
    private lateinit var phoneButton: Button
    private lateinit var phoneStatus: TextView
    private lateinit var identityButton: Button
    private lateinit var identityStatus: TextView
    private lateinit var status: TextView
    /**
     * phoneFlow and identityFlow are non-null only while a sub-flow fills the panel; render and
     * onBackPressed check them to decide whether the account page or the flow owns the screen.
     */
    private var phoneFlow: PhoneUiFlow? = null
    private lateinit var security: AccountSecurityFlow
    /**
     * A binding state from saved state, kept until the first successful security refresh; it
     * reopens binding only if the phone turns out to be unbound.
     */
    private var pendingBinding: Bundle? = null
    private var identityFlow: IdentityFlow? = null
    /**
     * identityLoaded decides whether a tap on the identity row opens the flow or fetches again;
     * identityVerifiedInSession outlives showAccount rebuilds, so a verified user is never fetched
     * again in this panel.
     */
    private var identityLoaded = false
    private var identityInfo: IdentityInfo? = null
    private var identityVerifiedInSession = false
    /**
     * Generation counter: loadIdentity captures it, and any rebuild or sub-flow increments it. For
     * example, a load started at version 3 is ignored if the user opens binding (version 4) before
     * it returns.
     */
    private var viewVersion = 0
    private var logoutDialog: NoticeDialog? = null
    private var bindingRequiredDialog: SdkOverlay? = null
    private var passwordRequiredDialog: SdkOverlay? = null
    /**
     * Kept as one lambda instance so the same object given to observe can be removed in onDestroy.
     */
    private val observer: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a runtime the panel finishes at once and security is left unassigned, which is
        // why onDestroy checks isInitialized.
        val runtime = LXGameSDK.runtime ?: run { finish(); return }
        // The security flow gets a check that is true only while this panel is neither destroyed
        // nor finishing.
        security = AccountSecurityFlow(runtime) { !isDestroyed && !isFinishing }
        runtime.observe(observer)
        // The saved binding state is taken only when the saved owner id equals the current user
        // id; with no saved state the bundle lookup yields null anyway.
        if (savedInstanceState?.getString("phoneOwner") == runtime.auth.session?.loginResult?.userInfo?.userId) {
            pendingBinding = savedInstanceState?.getBundle("phoneFlow")
        }
        // The identity flow is reopened only when the flag was saved, its owner matches the
        // current user id, and the panel is not already finishing.
        val restoreIdentityFlow = !isFinishing &&
            savedInstanceState?.getBoolean("identityFlow") == true &&
            savedInstanceState?.getString("identityOwner") == runtime.auth.session?.loginResult?.userInfo?.userId
        if (restoreIdentityFlow) showIdentity()
        else showAccount()
    }

    private fun showAccount() {
        val runtime = LXGameSDK.runtime ?: return
        // Increment and invalidate before building new views, so callbacks from earlier loads
        // cannot write into views that are about to be replaced.
        viewVersion++
        security.invalidate()

        val root = OrangeUi.page(this, "个人中心")
        root.setPadding(OrangeUi.dp(root.context, 39), root.paddingTop, OrangeUi.dp(root.context, 39), root.paddingBottom)

        val box = OrangeUi.infoBox(this)
        box.setPadding(
            OrangeUi.dp(box.context, 16),
            OrangeUi.dp(box.context, 8),
            OrangeUi.dp(box.context, 16),
            OrangeUi.dp(box.context, 32),
        )
        // The name is selectable, one line, and ellipsized at the end; the 64dp FrameLayout row
        // centres it vertically.
        accountName = OrangeUi.text(this, "", 22f).apply {
            setTextIsSelectable(true)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        accountName.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        accountName.includeFontPadding = false
        accountName.setPadding(OrangeUi.dp(accountName.context, 12), 0, 0, 0)
        val accountNameRow = FrameLayout(this)
        accountNameRow.addView(accountName, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        box.addView(accountNameRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(this, 64)))

        separator(box)
        box.addView(accountAction("修改登录密码", R.drawable.lx_account_lock) { checkPasswordBinding() })

        separator(box)
        // phoneBound is null until a security refresh succeeds, so a tap then refetches; otherwise
        // it opens phone management.
        phoneButton = accountAction("绑定手机", R.drawable.lx_account_phone) {
            if (security.phoneBound == null) loadSecurity() else showBinding()
        }
        // The 98dp end padding leaves room for the 98dp status text, which sits 25dp from the end,
        // next to the 20dp chevron image.
        phoneButton.setPadding(0, 0, OrangeUi.dp(this, 98), 0)
        phoneStatus = OrangeUi.text(this, "正在获取…", 13f, OrangeUi.muted).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // Resets the compound drawables to the icon alone, removing the end chevron set by
        // accountAction; the row adds its own chevron ImageView instead.
        phoneButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.lx_account_phone, 0, 0, 0)
        val phoneRow = FrameLayout(this)
        phoneRow.addView(phoneButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        phoneRow.addView(
            phoneStatus,
            FrameLayout.LayoutParams(OrangeUi.dp(phoneRow.context, 98), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END).apply {
                marginEnd = OrangeUi.dp(phoneRow.context, 25)
            },
        )
        phoneRow.addView(
            ImageView(phoneRow.context).apply {
                setImageResource(R.drawable.lx_account_chevron)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(
                OrangeUi.dp(phoneRow.context, 20),
                OrangeUi.dp(phoneRow.context, 20),
                Gravity.END or Gravity.CENTER_VERTICAL,
            ),
        )
        box.addView(phoneRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(this, 48)))

        separator(box)
        // identityLoaded starts true only if verification already happened in this session, so the
        // row shows the bubble without fetching; otherwise the button stays disabled until
        // loadIdentity finishes.
        identityLoaded = identityVerifiedInSession
        identityButton = accountAction("实名认证", R.drawable.lx_account_identity) {
            if (identityLoaded) showIdentity() else loadIdentity()
        }.apply {
            isEnabled = identityVerifiedInSession
            setPadding(0, 0, OrangeUi.dp(this@AccountPanel, 98), 0)
        }
        identityStatus = OrangeUi.text(
            this,
            if (identityVerifiedInSession) "已认证" else "正在获取…",
            13f,
            OrangeUi.muted,
        ).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        identityButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.lx_account_identity, 0, 0, 0)
        val identityRow = FrameLayout(this)
        identityRow.addView(identityButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        identityRow.addView(
            identityStatus,
            FrameLayout.LayoutParams(OrangeUi.dp(identityRow.context, 98), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END).apply {
                marginEnd = OrangeUi.dp(identityRow.context, 25)
            },
        )
        identityRow.addView(
            ImageView(identityRow.context).apply {
                setImageResource(R.drawable.lx_account_chevron)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(
                OrangeUi.dp(identityRow.context, 20),
                OrangeUi.dp(identityRow.context, 20),
                Gravity.END or Gravity.CENTER_VERTICAL,
            ),
        )
        box.addView(identityRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(this, 48)))

        separator(box)
        box.addView(accountAction("退出登录", R.drawable.lx_account_exit) {
            // Stops a second logout dialog from stacking; the dismiss listener clears the field so
            // the row works again.
            if (logoutDialog != null) return@accountAction
            logoutDialog = NoticeDialog(
                panel = this,
                title = "退出当前账号？",
                message = "退出后将结束当前账号会话，\n下次进入游戏需要重新登录。",
                confirmText = "确认退出",
                cancelText = "暂不退出",
            ) {
                runtime.logout(null)
                finish()
            }.apply { setOnDismissListener { logoutDialog = null } }.also(SdkOverlay::show)
        })

        // The error line stays hidden until a security or identity failure; the polite live region
        // has accessibility services read new messages aloud.
        status = OrangeUi.text(this, "", 14f, OrangeUi.error).apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            visibility = View.GONE
        }
        box.addView(status)
        root.addView(box)
        setContentView(OrangePanel(this, root, { finish() }, designWidthDp = 390))
        // render fills in the name before any load starts; loadIdentity is skipped when the
        // session is already verified or render has already finished the panel.
        render()
        loadSecurity()
        if (!isFinishing && !identityVerifiedInSession) loadIdentity()
    }

    private fun separator(parent: LinearLayout) {
        // A 1dp full-width divider between rows.
        parent.addView(
            View(this).apply { setBackgroundColor(0x665F513B) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(this, 1)),
        )
    }

    /**
     * Builds a full-width 48dp link button in the accent colour at 18sp, with the given icon at
     * the start and a chevron at the end.
     */
    private fun accountAction(label: String, icon: Int, action: () -> Unit): Button =
        OrangeUi.link(this, label, action).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textSize = 18f
            setTextColor(OrangeUi.accent)
            setPadding(0, 0, 0, 0)
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, R.drawable.lx_account_chevron, 0)
            compoundDrawablePadding = OrangeUi.dp(context, 12)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(context, 48))
        }

    /**
     * Runs once per showAccount and again on every runtime change; finishing when user info is
     * gone means a logout elsewhere closes this panel.
     */
    private fun render() {
        val runtime = LXGameSDK.runtime
        val info = runtime?.auth?.session?.loginResult?.userInfo ?: run { finish(); return }
        // While a phone or identity flow is shown, the account page is not refreshed.
        if (phoneFlow == null && identityFlow == null) {
            accountName.text = info.account
        }
    }

    private fun loadSecurity() {
        // Disabled so repeated taps cannot start parallel refreshes; both callbacks enable it
        // again.
        phoneButton.isEnabled = false
        // onLoaded receives whether a phone is bound. pendingBinding is cleared on the first
        // success either way, and binding reopens only when it is unbound.
        security.refresh(
            onLoaded = {
                phoneStatus.text = if (it) "已绑定" else "未绑定"
                phoneButton.isEnabled = true
                val restore = pendingBinding
                pendingBinding = null
                if (!it && restore != null) showBinding()
            },
            onError = {
                phoneStatus.text = "重试获取"
                phoneButton.isEnabled = true
                showSecurityError(it)
            },
        )
    }

    private fun showSecurityError(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
    }

    private fun loadIdentity() {
        val runtime = LXGameSDK.runtime ?: return
        // Captured so the callbacks below can tell whether the page they loaded for is still the
        // one shown.
        val version = viewVersion
        identityButton.isEnabled = false
        runtime.getIdentity(object : Callback<IdentityInfo> {
            override fun onSuccess(value: IdentityInfo?) {
                // Drops results that arrive after the panel closed or the view was replaced.
                if (isDestroyed || isFinishing || version != viewVersion || value == null) return
                identityLoaded = true
                identityInfo = value
                // Recording verification here makes later rebuilds show the verified label and
                // skip the fetch.
                identityVerifiedInSession = value.status == IdentityStatus.VERIFIED
                // The when covers every IdentityStatus value, so each state gets its own row
                // label.
                identityStatus.text = when (value.status) {
                    IdentityStatus.UNVERIFIED -> "未认证 · 去认证"
                    IdentityStatus.PENDING -> "核验中 · 查看"
                    IdentityStatus.VERIFIED -> "已认证"
                    IdentityStatus.REJECTED -> "未通过 · 重试"
                    IdentityStatus.ERROR -> "认证异常 · 重试"
                }
                identityButton.isEnabled = true
            }

            override fun onFailure(error: SdkError) {
                if (isDestroyed || isFinishing || version != viewVersion) return
                // Leaving identityLoaded false makes the next tap run loadIdentity again instead
                // of opening the flow.
                identityLoaded = false
                identityStatus.text = "重试获取"
                identityButton.isEnabled = true
                status.text = error.message
                status.visibility = View.VISIBLE
            }
        })
    }

    private fun showIdentity() {
        // A verified user gets only a bubble; no flow is created and the view version is
        // unchanged.
        if (identityVerifiedInSession) {
            CenterBubble.show(host, "您已完成实名认证")
            return
        }
        val runtime = LXGameSDK.runtime ?: return
        // Results of loads started for the account page are ignored from here on.
        viewVersion++
        security.invalidate()
        // Both callbacks clear identityFlow before showAccount so render and back handling target
        // the account page again; onVerified also sets the session flag so the rebuilt row shows
        // verified.
        identityFlow = IdentityFlow(
            activity = this,
            runtime = runtime,
            onExit = {
                identityFlow = null
                showAccount()
            },
            initialInfo = identityInfo,
            onVerified = {
                identityVerifiedInSession = true
                identityFlow = null
                showAccount()
            },
        )
    }

    private fun checkPasswordBinding() {
        // Does nothing while the binding-required dialog is open; changePassword resolves to
        // either a destination or an error message.
        if (bindingRequiredDialog != null) return
        security.changePassword(
            ::showSecurityDestination,
            ::showSecurityError,
        )
    }

    private fun showSecurityDestination(destination: AccountSecurityFlow.Destination) {
        // Sends each destination to a phone sub-flow, the recovery flow, or one of the two notice
        // dialogs.
        when (destination) {
            AccountSecurityFlow.Destination.BIND -> openBinding(PhoneUiFlow.Page.BIND)
            AccountSecurityFlow.Destination.UNBIND -> openBinding(PhoneUiFlow.Page.UNBIND)
            AccountSecurityFlow.Destination.RECOVER -> openPasswordRecovery()
            AccountSecurityFlow.Destination.REQUIRE_BINDING -> showBindingRequired()
            AccountSecurityFlow.Destination.REQUIRE_PASSWORD -> showPasswordRequired()
        }
    }

    private fun openPasswordRecovery() {
        val runtime = LXGameSDK.runtime ?: return
        // Results of loads started for the account page are ignored from here on.
        viewVersion++
        security.invalidate()
        // Recovery is locked to the current account with accountLocked set, and on completion
        // it finishes the panel instead of returning to the account page.
        phoneFlow = PhoneUiFlow(
            host = this,
            page = PhoneUiFlow.Page.RECOVER,
            onExit = {
                phoneFlow = null
                showAccount()
            },
            returnLabel = "返回账号中心",
            initialAccount = runtime.auth.session?.loginResult?.userInfo?.account.orEmpty(),
            accountLocked = true,
            onReset = {
                phoneFlow = null
                finish()
            },
        )
    }

    private fun showBindingRequired() {
        val dialog = NoticeDialog(
            panel = this,
            message = "请先绑定手机",
            confirmText = "去绑定",
            cancelText = "取消",
        ) {
            openBinding(PhoneUiFlow.Page.BIND)
        }
        // The dismiss listener clears the field so checkPasswordBinding can show the dialog again
        // later.
        dialog.setOnDismissListener { bindingRequiredDialog = null }
        bindingRequiredDialog = dialog
        dialog.show()
    }

    private fun showBinding() {
        // Disabled while managePhone resolves; both outcomes enable it again.
        phoneButton.isEnabled = false
        security.managePhone(
            onResult = { destination ->
                phoneButton.isEnabled = true
                showSecurityDestination(destination)
            },
            onError = { message ->
                phoneButton.isEnabled = true
                showSecurityError(message)
            },
        )
    }

    private fun showPasswordRequired() {
        // Only one password-required notice is shown at a time; the field is cleared on dismiss.
        if (passwordRequiredDialog != null) return
        val dialog = NoticeDialog(panel = this, message = "请先设置登录密码，再解绑手机")
        dialog.setOnDismissListener { passwordRequiredDialog = null }
        passwordRequiredDialog = dialog
        dialog.show()
    }

    private fun openBinding(page: PhoneUiFlow.Page) {
        // Results of loads started for the account page are ignored from here on.
        viewVersion++
        security.invalidate()
        val account = LXGameSDK.runtime?.auth?.session?.loginResult?.userInfo?.account.orEmpty()
        // Opens the bind or unbind page for the current account, passing the security flow's
        // cached safeMobile; closing it rebuilds the account page.
        phoneFlow = PhoneUiFlow(
            host = this,
            page = page,
            onExit = {
                phoneFlow = null
                showAccount()
            },
            initialAccount = account,
            boundPhone = security.safeMobile,
        )
    }

    override fun onBackPressed() {
        // Back goes to an open identity flow first, then to a phone flow; only with neither does
        // the default handling run.
        val identity = identityFlow
        if (identity != null) {
            identity.back()
            return
        }
        val phone = phoneFlow
        if (phone != null) {
            phone.back()
            return
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // An open identity or phone flow is saved, along with its owner id, which onCreate
        // compares against the current user before reopening it.
        if (phoneFlow != null) {
            outState.putBundle("phoneFlow", Bundle())
            outState.putString("phoneOwner", LXGameSDK.runtime?.auth?.session?.loginResult?.userInfo?.userId)
        }
        if (identityFlow != null) {
            outState.putBoolean("identityFlow", true)
            outState.putString(
                "identityOwner",
                LXGameSDK.runtime?.auth?.session?.loginResult?.userInfo?.userId,
            )
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // security may be unassigned if onCreate finished early for lack of a runtime.
        if (::security.isInitialized) security.invalidate()
        phoneFlow?.dispose()
        phoneFlow = null
        identityFlow?.dispose()
        // Open dialogs are dismissed and their fields cleared so nothing outlives the panel.
        bindingRequiredDialog?.dismiss()
        bindingRequiredDialog = null
        passwordRequiredDialog?.dismiss()
        passwordRequiredDialog = null
        logoutDialog?.dismiss()
        logoutDialog = null
        // Removes the same observer instance registered in onCreate, so render is not called after
        // destruction.
        LXGameSDK.runtime?.removeObserver(observer)
        super.onDestroy()
    }
}
