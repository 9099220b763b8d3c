/*
 * Drives a real-name identity verification flow inside an SdkPanel: it fetches or receives the
 * current IdentityInfo, shows one page per IdentityStatus, checks and submits the name and
 * ID-number form, and polls while a result is pending. Every network call takes a fresh version
 * number, and its callback acts only while that number is still current and both the flow and the
 * activity are alive. This means only the latest request can change the screen. Polling steps
 * through the IdentityPolling delay list, moving one step per pending result, and keeps a blocking
 * overlay up meanwhile. A VERIFIED status always ends in onVerified, and back or dispose stops
 * timers, dialogs and pending callbacks.
 */
package com.talrivan.sdk.ui

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

import com.talrivan.sdk.SdkRuntime
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.network.IdentityApi
import com.talrivan.sdk.network.IdentityInfo
import com.talrivan.sdk.network.IdentityStatus

/**
 * Owns the screen only between construction and dispose; all callbacks are expected on the main
 * thread, because the shared flags below are read and written without locking.
 */
internal class IdentityFlow(
    private val activity: SdkPanel,
    private val runtime: SdkRuntime,
    private val onExit: () -> Unit,
    private val returnLabel: String? = "返回账号中心",
    private val initialInfo: IdentityInfo? = null,
    private val onVerified: () -> Unit = { runtime.completeIdentityLogin() }
) {
    private val handler = Handler(Looper.getMainLooper())
    // Bumped on every request; callbacks carrying an older value are ignored.
    private var version = 0
    // True while a fetch or submit is in flight; submit checks it so a second tap or IME action
    // cannot start a parallel submission.
    private var busy = false
    private var disposed = false
    // Points at the form's status line only while the form is shown; every other page sets it to
    // null so validation text never lands in a detached view.
    private var error: TextView? = null
    private var resultDialog: SdkOverlay? = null
    private var loadingDialog: SdkOverlay? = null
    private var name: OrangeField? = null
    private var number: OrangeField? = null
    // Index into the polling delay list for the next scheduled poll; it is reset by load and
    // submit, so a manual refresh or resubmission starts the schedule from the beginning.
    private var pollAttempt = 0
    // Set while a poll Runnable is posted but has not run yet; it stops a second render of PENDING
    // from posting a duplicate.
    private var polling = false
    // Kept as one Runnable instance so handler.removeCallbacks in cancelPolling can find and
    // remove it.
    private val poll = Runnable { pollIdentity() }

    init {
        // When the caller already holds the status, the first page is drawn from it without a
        // network fetch, and VERIFIED finishes at once as after a load; otherwise load runs.
        initialInfo?.let { info ->
            if (info.status == IdentityStatus.VERIFIED) completeVerification() else render(info)
        } ?: load()
    }

    private fun content(title: String, description: String): LinearLayout {
        // The old page is about to be replaced, so entered name and ID text is wiped and the field
        // and status references are dropped.
        clearInputs()
        error = null
        return OrangeUi.page(activity, title).also { body ->
            OrangeUi.gap(body, 36)
            body.addView(OrangeUi.text(body.context, description, 18f).also { view ->
                view.gravity = Gravity.CENTER
                view.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
            OrangeUi.gap(body, 32)
        }
    }

    private fun primary(body: LinearLayout, label: String, action: () -> Unit) {
        OrangeUi.authButton(activity, label, action).also {
            (it.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
            body.addView(it)
        }
    }

    private fun actionRow(label: String, action: () -> Unit): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        // With no returnLabel, the row holds only the action button and no start margin is added.
        returnLabel?.let { addView(OrangeUi.authButton(activity, it) { back() }) }
        addView(OrangeUi.authButton(activity, label, action).also {
            (it.layoutParams as LinearLayout.LayoutParams).marginStart =
                if (returnLabel != null) OrangeUi.dp(activity, 24) else 0
        })
    }

    private fun show(body: LinearLayout) {
        returnLabel?.let {
            body.addView(
                OrangeUi.link(activity, it) { back() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(activity, 48))
            )
        }
        activity.setContentView(OrangePanel(activity, body, close = { back() }))
    }

    private fun load(submitError: String? = null) {
        if (disposed) return
        // A fresh load restarts the polling schedule and removes any pending poll or loading
        // overlay before the request goes out.
        cancelPolling(reset = true)
        busy = true
        show(content("实名认证", "正在获取认证状态，请稍候…"))
        // The incremented version is captured here; a later request or dispose bumps version, so
        // this callback then returns early.
        val request = ++version
        runtime.getIdentity(object : Callback<IdentityInfo> {
            override fun onSuccess(value: IdentityInfo?) {
                if (!active(request)) return
                busy = false
                // A null body counts as a failed query. VERIFIED skips rendering and finishes at
                // once. Any other status is drawn, carrying submitError so a failed submission's
                // message reaches the form or result dialog.
                if (value == null) queryFailed("认证响应无效") else if (value.status == IdentityStatus.VERIFIED) completeVerification() else render(value, submitError)
            }

            override fun onFailure(error: SdkError) {
                if (!active(request)) return
                busy = false
                queryFailed(error.message)
            }
        })
    }

    private fun queryFailed(message: String) {
        // Polling stops but pollAttempt is kept; only the retry button's load resets the count.
        cancelPolling()
        clearInputs()
        error = null
        val body = OrangeUi.page(activity, "暂时无法获取认证状态").apply {
            setPadding(paddingLeft, OrangeUi.dp(activity, 52), paddingRight, paddingBottom)
            OrangeUi.gap(this, 32)
            addView(OrangeUi.text(activity, message, 18f, OrangeUi.error).apply {
                gravity = Gravity.CENTER
                minimumHeight = OrangeUi.dp(activity, 80)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
        }
        val footer = OrangeUi.column(activity).apply {
            setPadding(body.paddingLeft, 0, body.paddingRight, OrangeUi.dp(activity, 60))
            addView(actionRow("重试获取") { load() })
        }
        activity.setContentView(
            OrangePanel(activity, body, close = { back() }, footer = footer)
        )
    }

    private fun render(info: IdentityInfo, submitError: String? = null) {
        // Any settled status stops the poll timer and overlay. PENDING leaves them alone so the
        // overlay stays up across successive polls.
        if (info.status != IdentityStatus.PENDING) cancelPolling(reset = false)
        when (info.status) {
            IdentityStatus.UNVERIFIED -> {
                // A rejection dialog left over from an earlier round is closed before the empty
                // form returns.
                resultDialog?.dismiss()
                form(submitError.orEmpty())
            }
            IdentityStatus.REJECTED -> {
                // The form starts blank and the reason appears in a dialog instead. A submit error
                // takes precedence over the server message, and an empty server message falls back
                // to the default text.
                form("")
                showResultMessage(
                    submitError ?: info.message.ifEmpty { "认证失败，请重新填写姓名和身份证" }
                )
            }
            IdentityStatus.PENDING -> {
                val body = content("资料核验中", "资料已提交，可稍后刷新查询结果")
                val footer = OrangeUi.column(activity).apply {
                    setPadding(body.paddingLeft, 0, body.paddingRight, OrangeUi.dp(activity, 12))
                    primary(this, "刷新状态") { load() }
                    returnLabel?.let {
                        addView(
                            OrangeUi.link(activity, it) { back() },
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(activity, 48))
                        )
                    }
                }
                activity.setContentView(
                    OrangePanel(activity, body, close = { back() }, footer = footer)
                )
                // Each PENDING result, whether from load, submit or a poll, moves one step down
                // the delay list. For example, with three delays, the fourth consecutive PENDING
                // finds no delay and shows the failure page.
                scheduleNextPoll()
            }
            IdentityStatus.VERIFIED -> {
                val body = content("已完成实名认证", "认证信息已确认，本期不支持自行修改")
                val footer = OrangeUi.column(activity).apply {
                    setPadding(body.paddingLeft, 0, body.paddingRight, OrangeUi.dp(activity, 60))
                    returnLabel?.let { primary(this, it) { back() } }
                }
                activity.setContentView(
                    OrangePanel(activity, body, close = { back() }, footer = footer)
                )
            }
            // An ERROR status is shown on the same retry page as a failed request, with a default
            // text when the server message is empty.
            IdentityStatus.ERROR -> queryFailed(info.message.ifEmpty { "实名认证暂时不可用" })
        }
    }

    private fun showResultMessage(message: String) {
        if (disposed || activity.isFinishing || activity.isDestroyed) return
        resultDialog?.dismiss()
        NoticeDialog(
            activity,
            "实名认证提示",
            message,
            "重新填写",
            messageColor = OrangeUi.error
        ).also { dialog ->
            dialog.setOnDismissListener {
                // The identity check keeps a late dismissal of an older dialog from clearing the
                // reference to a newer one.
                if (resultDialog === dialog) resultDialog = null
            }
            resultDialog = dialog
        }.show()
    }

    private fun form(message: String) {
        clearInputs()
        val body = OrangeUi.page(activity, "实名认证").apply {
            setPadding(paddingLeft, paddingTop, paddingRight, OrangeUi.dp(activity, 6))
            OrangeUi.gap(this, 34)
            val fields = OrangeUi.column(activity)
            val nameField = OrangeField(activity, "真实姓名", "请输入姓名", required = true)
            val numberField = OrangeField(activity, "身份证号", "请输入身份证号", required = true)
            name = nameField
            number = numberField
            nameField.input.apply {
                tag = "lx-identity-name"
                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                // Length filters cap input at 50 characters for the name and 18 for the number.
                // AllCaps turns a typed lowercase x into X before validation.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NEXT
            }
            numberField.input.apply {
                tag = "lx-identity-number"
                inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
                filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(18))
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
                // Pressing Done on the keyboard submits directly and consumes the event; other IME
                // actions fall through to default handling.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit()
                        true
                    } else false
                }
            }
            fields.addView(nameField)
            fields.addView(numberField)
            addView(fields)
            val status = OrangeUi.text(activity, message, 16f, OrangeUi.error).apply {
                gravity = Gravity.CENTER
                movementMethod = ScrollingMovementMethod()
                // The line sits in a fixed 32dp slot whether shown or not, so a message appearing
                // does not shift the layout. Longer text scrolls inside the slot.
                isVisible = message.isNotEmpty()
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(
                FrameLayout(activity).apply {
                    addView(
                        status,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OrangeUi.dp(activity, 32)).apply {
                    marginStart = OrangeUi.dp(activity, 24)
                    marginEnd = OrangeUi.dp(activity, 24)
                }
            )
            error = status
            addView(
                OrangeUi.text(
                    activity,
                    "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，网络游戏用户需使用有效身份证件进行实名认证。",
                    12f,
                    Color.rgb(220, 220, 220)
                ).apply {
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = OrangeUi.dp(activity, 24)
                    marginEnd = OrangeUi.dp(activity, 24)
                }
            )
        }
        val footer = OrangeUi.column(activity).apply {
            setPadding(body.paddingLeft, 0, body.paddingRight, OrangeUi.dp(activity, 35))
            addView(actionRow("提交认证") { submit() })
        }
        activity.setContentView(
            OrangePanel(activity, body, close = { back() }, footer = footer)
        )
    }

    private fun submit() {
        // Inputs are trimmed before checking, so a name of only spaces becomes empty and fails the
        // name rule. A failed check only updates the status line and sends nothing.
        if (disposed || busy) return
        val trimmedName = name?.input?.text?.toString()?.trim().orEmpty()
        val trimmedNumber = number?.input?.text?.toString()?.trim().orEmpty()
        val invalid = when {
            !IdentityApi.isNameValid(trimmedName) -> "请输入有效姓名（1–50个字符）"
            !IdentityApi.isIdNumberValid(trimmedNumber) -> "请输入18位身份证号码，末位可为X"
            else -> null
        }
        if (invalid != null) {
            error?.text = invalid
            error?.isVisible = true
            return
        }
        // The schedule is reset before submitting, so a PENDING reply to this submission starts
        // polling from the first delay.
        cancelPolling(reset = true)
        busy = true
        val request = ++version
        show(content("实名认证", "正在提交资料，请稍候…"))
        runtime.submitIdentity(trimmedName, trimmedNumber, "", object : Callback<IdentityInfo> {
            override fun onSuccess(value: IdentityInfo?) {
                if (!active(request)) return
                busy = false
                // A null reply triggers a fresh status fetch instead of guessing the outcome, and
                // the message is shown on whatever page that fetch produces.
                if (value == null) load("认证响应无效，请确认最新状态") else if (value.status == IdentityStatus.VERIFIED) completeVerification() else render(value)
            }

            override fun onFailure(error: SdkError) {
                if (!active(request)) return
                // On failure, busy is not cleared here because load immediately sets it again. The
                // reloaded status page then shows the error message.
                load(error.message)
            }
        })
    }

    // A response is applied only while all four conditions hold; stale or orphaned callbacks are
    // dropped silently.
    private fun active(request: Int) = !disposed && request == version &&
        !activity.isDestroyed && !activity.isFinishing

    private fun scheduleNextPoll() {
        // Nothing is posted after dispose or while a poll is already waiting.
        if (disposed || polling) return
        val delay = IdentityPolling.delaysMillis.getOrNull(pollAttempt)
        // When the delay list is exhausted, getOrNull returns null and the flow gives up with the
        // retry page instead of polling forever.
        if (delay == null) {
            queryFailed("认证结果暂未确认，请稍后刷新")
            return
        }
        pollAttempt++
        polling = true
        showPollingLoading()
        handler.postDelayed(poll, delay)
    }

    private fun pollIdentity() {
        // The flag is cleared first so that a PENDING reply rendered from this poll can schedule
        // the next one.
        polling = false
        if (disposed) return
        busy = true
        val request = ++version
        runtime.getIdentity(object : Callback<IdentityInfo> {
            override fun onSuccess(value: IdentityInfo?) {
                if (!active(request)) return
                busy = false
                if (value == null) queryFailed("认证响应无效") else if (value.status == IdentityStatus.VERIFIED) completeVerification() else render(value)
            }

            override fun onFailure(error: SdkError) {
                if (!active(request)) return
                busy = false
                queryFailed(error.message)
            }
        })
    }

    private fun cancelPolling(reset: Boolean = false) {
        handler.removeCallbacks(poll)
        polling = false
        dismissPollingLoading()
        if (reset) pollAttempt = 0
    }

    private fun completeVerification() {
        // The timer and overlay are cleared before onVerified runs, since that callback may leave
        // this screen.
        cancelPolling()
        onVerified()
    }

    private fun showPollingLoading() {
        // Only one overlay is created per polling run; later polls reuse the one already showing
        // until cancelPolling dismisses it.
        if (loadingDialog != null || activity.isFinishing || activity.isDestroyed) return
        loadingDialog = SdkOverlay(activity, cancelable = false).apply {
            setContentView(
                OrangePanel(
                    activity,
                    OrangeUi.loadingContent(
                        activity,
                        "正在确认实名认证结果",
                        "请勿关闭页面，认证结果会在确认后自动进入游戏。",
                        "正在安全查询认证结果…"
                    )
                )
            )
            show()
        }
    }

    private fun dismissPollingLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun clearInputs() {
        // Text is cleared before the references are dropped, so the entered name and ID number do
        // not stay in the detached views.
        name?.input?.text?.clear()
        number?.input?.text?.clear()
        name = null
        number = null
    }

    // Teardown runs before onExit, so the exit handler never sees a live timer or dialog from this
    // flow.
    fun back() {
        dispose()
        onExit()
    }

    fun dispose() {
        disposed = true
        // Bumping version here makes every in-flight fetch or submit callback fail its active
        // check.
        ++version
        cancelPolling()
        resultDialog?.dismiss()
        resultDialog = null
        clearInputs()
    }
}
