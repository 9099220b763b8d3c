/*
 * Shows one payment attempt, held by the coordinator under attemptId, as a full-screen panel and
 * carries it from order confirmation through channel launch to a result page. Each coordinator
 * change calls the observer, which makes render() read the attempt again and rebuild the whole
 * layout; the panel keeps no copy of the attempt. An order is handed to an app launch through
 * TengtrenPayment, to an outside intent, or to an embedded WebView. The externalPayment flag marks
 * that the user left for another app, and the next onResume turns it into result polling, shown as
 * a non-cancelable overlay. onDestroy releases dialogs, the WebView and the observer, and closes
 * the attempt only on a real finish.
 */
package com.talrivan.sdk.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.R
import com.talrivan.sdk.network.PaymentLaunchMode
import com.talrivan.sdk.payment.PaymentCoordinator
import com.talrivan.sdk.payment.PaymentUrl
import com.talrivan.sdk.payment.TengtrenPayment
import java.math.BigDecimal

/**
 * attemptId is the key for every coordinator call; when the coordinator no longer knows it, the
 * panel finishes itself.
 */
internal class PaymentPanel(
    host: Activity,
    private val attemptId: String,
) : SdkPanel(host, "payment") {
    /**
     * Non-null only while the embedded payment page is on screen; clearWebView is the one place
     * that nulls and destroys it.
     */
    private var webView: WebView? = null
    /**
     * True from the moment an outside app or intent is started until result polling begins.
     * openPayment and launchExternal refuse a second launch while it is set.
     */
    private var externalPayment = false
    /**
     * Set in onResume and cleared in onPause; render opens a payment or shows the polling overlay
     * only while it is true, so nothing is launched from the background.
     */
    private var resumed = false
    /**
     * Null means no polling overlay is showing; showPollingLoading returns early otherwise, so
     * repeated renders never stack overlays.
     */
    private var loadingDialog: SdkOverlay? = null
    private var channelUnavailableDialog: SdkOverlay? = null
    /**
     * Bound to the main looper, so hostCheck and its reschedules run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read through the getter on every use, so it becomes null as soon as the SDK runtime is gone;
     * every call site is null-safe for that reason.
     */
    private val coordinator: PaymentCoordinator?
        get() = LXGameSDK.runtime?.payment
    /**
     * Kept as one stored lambda so that removeObserver in onDestroy gets the same reference that
     * observe received in onCreate.
     */
    private val observer = { render() }

    // Re-checks the payment host every 250 ms while the panel is alive.
    private val hostCheck = object : Runnable {
        override fun run() {
            LXGameSDK.runtime?.checkPaymentHost(attemptId)
            // Reschedules itself only while the panel is neither finishing nor destroyed; onStop
            // removes the pending post and onStart posts it again, so checks run only between
            // those two callbacks.
            if (!isFinishing && !isDestroyed) handler.postDelayed(this, 250L)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The key is written by onSaveInstanceState as true also when a WebView was open, so after
        // recreation the next onResume polls for the result instead of reopening the page.
        externalPayment = state?.getBoolean("externalPayment") ?: false
        // An attempt unknown to the coordinator, or a missing runtime, finishes the panel before
        // any observer is registered.
        if (coordinator?.current(attemptId) == null) { finish(); return }
        coordinator?.observe(observer)
        render()
    }

    override fun onStart() { super.onStart(); handler.post(hostCheck) }
    override fun onStop() { handler.removeCallbacks(hostCheck); super.onStop() }

    private fun render() {
        // Observer callbacks can arrive after finish(); drawing then would be wasted work on a
        // dying panel.
        if (isFinishing || isDestroyed) return
        val attempt = coordinator?.current(attemptId) ?: run { finish(); return }
        // While polling, any web page is torn down and only the overlay is shown. When not
        // resumed, the old content stays until onResume renders again.
        if (attempt.polling) {
            clearWebView()
            if (resumed) showPollingLoading()
            return
        }
        dismissPollingLoading()
        // When resumed and the coordinator answers consumeLaunch with true, the panel opens the
        // payment channel instead of drawing a page.
        if (resumed && coordinator?.consumeLaunch(attemptId) == true) {
            openPayment()
            return
        }
        clearWebView()
        // Minor units with scale 2: amountMinor 1234 becomes ¥12.34, and 5 becomes ¥0.05.
        // toPlainString avoids exponent notation.
        val amount = "¥" + BigDecimal.valueOf(attempt.request.amountMinor, 2).toPlainString()
        // An uncertain attempt is always shown as PENDING, whatever the order says; an attempt
        // without an order is PENDING too.
        val status =
            if (attempt.uncertain) com.talrivan.sdk.network.PaymentStatus.PENDING else attempt.order?.status ?: com.talrivan.sdk.network.PaymentStatus.PENDING
        // RESULT titles follow the status; CREATED and PENDING both fall to the else title.
        val title = when (attempt.page) {
            PaymentCoordinator.Page.CONFIRM -> "确认订单"
            PaymentCoordinator.Page.LAUNCH -> "正在拉起支付…"
            PaymentCoordinator.Page.RESULT -> when (status) {
                com.talrivan.sdk.network.PaymentStatus.PAID -> "支付成功"
                com.talrivan.sdk.network.PaymentStatus.FAILED -> "支付失败"
                com.talrivan.sdk.network.PaymentStatus.CANCELLED -> "支付已取消"
                else -> "支付结果确认中"
            }
        }
        val body = OrangeUi.page(this, title).apply {
            // The result page gets wider side padding and 8 dp extra on top of the padding the
            // page already has.
            if (attempt.page == PaymentCoordinator.Page.RESULT) setPadding(OrangeUi.dp(context, 39), paddingTop + OrangeUi.dp(context, 8), OrangeUi.dp(context, 39), OrangeUi.dp(context, 6))
        }
        // The footer column is appended to the body at the end of render, after the page-specific
        // content.
        val actionRow = OrangeUi.column(this).apply { tag = "lx-payment-footer" }
        when (attempt.page) {
            PaymentCoordinator.Page.CONFIRM -> {
                OrangeUi.gap(body, 10)
                val info = OrangeUi.infoBox(this).apply {
                    setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom)
                }
                OrangeUi.infoRow(info, "商品名称", attempt.request.productName)
                OrangeUi.infoRow(info, "所在区服", attempt.request.serverName?.trim()?.takeIf { it.isNotEmpty() } ?: "未提供")
                OrangeUi.infoRow(info, "支付金额", amount)
                body.addView(info)
                OrangeUi.gap(body, 3)
                val channels = OrangeUi.column(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
                // Channel buttons are disabled while the attempt is busy or already submitted. A
                // click only tells the coordinator; the highlight changes when the observer
                // re-renders.
                fun channel(type: Int, label: String) = compactButton(label, primary = false, enabled = !attempt.busy && !attempt.submitted) {
                    coordinator?.selectPayType(attemptId, type)
                }.apply {
                    // The selected button gets the selection drawable inset by 4 dp on each side.
                    isSelected = attempt.payType == type
                    if (isSelected) {
                        val drawable = requireNotNull(context.getDrawable(R.drawable.lx_ui_channel_selected))
                        val inset = OrangeUi.dp(context, 4)
                        background = InsetDrawable(drawable, inset, inset, inset, inset)
                    }
                }
                // Pay type 1 has a fixed 132×40 dp box; when selected, its background is replaced
                // by the selection drawable without the inset set in channel().
                channels.addView(
                    channel(1, "支付宝").apply {
                        minHeight = OrangeUi.dp(context, 40)
                        minimumHeight = OrangeUi.dp(context, 40)
                        if (isSelected) setBackgroundResource(R.drawable.lx_ui_channel_selected)
                    },
                    LinearLayout.LayoutParams(OrangeUi.dp(this, 132), OrangeUi.dp(this, 40)).apply { gravity = Gravity.CENTER_HORIZONTAL },
                )
                OrangeUi.gap(channels, 1)
                channels.addView(
                    channel(2, "微信支付"),
                    LinearLayout.LayoutParams(OrangeUi.dp(this, 140), LinearLayout.LayoutParams.WRAP_CONTENT),
                )
                // Unlike the channel buttons, confirm is disabled only while busy, and its label
                // shows that an order is being created.
                val confirm = compactButton(
                    if (attempt.busy) "正在创建订单…" else "确认支付",
                    primary = true,
                    enabled = !attempt.busy,
                ) { coordinator?.create(attemptId) }.apply {
                    setBackgroundResource(R.drawable.lx_ui_button_wide)
                    setTextSize(18f)
                    setSingleLine(false)
                }
                // The channels column (140 dp) and the confirm button (161 dp, 34 dp start margin)
                // sit side by side, aligned to the bottom.
                val confirmRow = LinearLayout(this).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    addView(channels, LinearLayout.LayoutParams(OrangeUi.dp(this@PaymentPanel, 140), LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(confirm, LinearLayout.LayoutParams(OrangeUi.dp(this@PaymentPanel, 161), LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = OrangeUi.dp(this@PaymentPanel, 34) })
                }
                actionRow.addView(confirmRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            PaymentCoordinator.Page.LAUNCH -> {
                OrangeUi.gap(body, 50)
                body.addView(OrangeUi.text(this, "正在打开支付渠道，请稍候…", 18f).apply { gravity = Gravity.CENTER })
            }
            PaymentCoordinator.Page.RESULT -> {
                OrangeUi.gap(body, 12)
                val info = OrangeUi.infoBox(this)
                OrangeUi.gap(info, 18)
                info.addView(
                    OrangeUi.text(
                        this,
                        when (status) {
                            com.talrivan.sdk.network.PaymentStatus.PAID -> "支付已完成，请返回游戏"
                            com.talrivan.sdk.network.PaymentStatus.FAILED -> "本次订单支付失败，请返回游戏重新下单"
                            com.talrivan.sdk.network.PaymentStatus.CANCELLED -> "本次支付已取消"
                            else -> "暂未确认支付结果，请稍后查询"
                        },
                        18f,
                    ),
                )
                OrangeUi.gap(info, 8)
                info.addView(OrangeUi.text(this, "支付金额  $amount", 20f))
                // Order ids are shown only for statuses other than PENDING, CREATED and PAID, for
                // example FAILED or CANCELLED. Missing platform ids show a placeholder, and the
                // text is selectable so it can be copied.
                if (status !in listOf(
                        com.talrivan.sdk.network.PaymentStatus.PENDING,
                        com.talrivan.sdk.network.PaymentStatus.CREATED,
                        com.talrivan.sdk.network.PaymentStatus.PAID,
                    )
                ) {
                    info.addView(
                        OrangeUi.text(
                            this,
                            "游戏订单  ${attempt.request.gameOrderId}\n平台订单  ${attempt.order?.orderId ?: "待确认"}",
                            16f,
                        ).apply { setTextIsSelectable(true) },
                    )
                }
                body.addView(info)
                // The attempt message, when present, is shown below the info box in the error
                // colour.
                if (attempt.message.isNotEmpty()) {
                    OrangeUi.gap(body, 8)
                    body.addView(OrangeUi.text(this, attempt.message, 16f, OrangeUi.error))
                }
                OrangeUi.gap(body, 44)
                actionRow.orientation = LinearLayout.HORIZONTAL
                actionRow.gravity = Gravity.CENTER
                // Adds a footer button. Primary buttons get a text colour list: OrangeUi.line when
                // disabled, OrangeUi.bright otherwise. The width comes from the label length: a
                // label of up to 4 characters gets 140 dp, and a longer one, such as a 6-character
                // label, gets 161 dp with the wide background.
                fun action(label: String, primary: Boolean = true, run: () -> Unit) {
                    val button = compactButton(label, primary, !attempt.busy, run)
                    if (primary) {
                        button.setTextColor(
                            ColorStateList(
                                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                                intArrayOf(OrangeUi.line, OrangeUi.bright),
                            ),
                        )
                    }
                    val width = when {
                        label.length <= 4 -> 140
                        else -> 161
                    }
                    if (width == 161) button.setBackgroundResource(R.drawable.lx_ui_button_wide)
                    actionRow.addView(
                        button,
                        LinearLayout.LayoutParams(OrangeUi.dp(this, width), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            // childCount is read before addView, so only the second and later
                            // buttons get the 34 dp gap.
                            if (actionRow.childCount > 0) marginStart = OrangeUi.dp(this@PaymentPanel, 34)
                        },
                    )
                }
                // A secondary button that reopens the existing payment data is offered for a
                // certain PENDING order with non-blank data, placed ahead of the main action.
                if (status == com.talrivan.sdk.network.PaymentStatus.PENDING && !attempt.uncertain && attempt.order?.data?.isNotBlank() == true) {
                    action("继续支付", primary = false) { openPayment() }
                }
                when {
                    // The first matching case wins: CREATED retries, then a pending create retry,
                    // then the closing states; all else polls. An uncertain attempt is forced to
                    // PENDING above, so it always lands on the query button.
                    status == com.talrivan.sdk.network.PaymentStatus.CREATED -> action("继续支付") { coordinator?.retry(attemptId) }
                    attempt.createRetry -> action("重试创建订单") { coordinator?.create(attemptId) }
                    status == com.talrivan.sdk.network.PaymentStatus.FAILED -> action("返回游戏") { closePayment() }
                    status == com.talrivan.sdk.network.PaymentStatus.PAID || status == com.talrivan.sdk.network.PaymentStatus.CANCELLED -> action("返回游戏") { closePayment() }
                    else -> action(if (attempt.busy) "正在查询…" else "查询支付结果") { coordinator?.restartResultPolling(attemptId) }
                }
            }
        }
        // The footer goes last, so it stays below whatever content the page added.
        body.addView(actionRow)
        // The result page uses a 440 dp wide panel; the other pages use 526 dp. The
        // close control calls closePayment.
        setContentView(
            OrangePanel(
                this,
                body,
                { closePayment() },
                designWidthDp = if (attempt.page == PaymentCoordinator.Page.RESULT) 440 else 526,
            ),
        )
    }

    override fun onResume() {
        super.onResume()
        // resumed must be true before render runs below, or a pending launch would be skipped.
        resumed = true
        webView?.onResume()
        // Returning from an outside payment app starts polling exactly once, because the flag is
        // cleared first.
        if (externalPayment) {
            externalPayment = false
            coordinator?.startResultPolling(attemptId)
        }
        // With a WebView open, render is skipped so the page is not replaced by the order layout.
        if (webView == null) render()
    }

    override fun onPause() {
        // The overlay is dismissed while paused; if the attempt is still polling, the render in
        // onResume shows it again.
        resumed = false
        dismissPollingLoading()
        webView?.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("paymentAttempt", attemptId)
        outState.putBoolean("externalPayment", externalPayment || webView != null)
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun openPayment() {
        val attempt = coordinator?.current(attemptId) ?: return
        // A launch needs an idle, certain attempt whose order is CREATED or PENDING, and no
        // outside payment already in progress; anything else does nothing.
        if (externalPayment || attempt.polling || attempt.busy || attempt.uncertain || attempt.order?.status !in listOf(com.talrivan.sdk.network.PaymentStatus.CREATED, com.talrivan.sdk.network.PaymentStatus.PENDING)) return
        val order = attempt.order ?: return
        // The coordinator is told of the launch before the mode is chosen, so every branch below
        // follows that call.
        coordinator?.prepareChannelLaunch(attemptId)
        when (PaymentUrl.resolveLaunchMode(order)) {
            PaymentLaunchMode.APP -> {
                openTengtren(attempt)
                return
            }
            PaymentLaunchMode.UNAVAILABLE -> {
                showChannelUnavailable()
                return
            }
            PaymentLaunchMode.H5 -> Unit
        }
        // In H5 mode the order data itself may be an outside-scheme link; it then goes to
        // launchExternal instead of the WebView.
        if (PaymentUrl.isExternalPayment(order.data)) {
            launchExternal(order.data)
            return
        }
        clearWebView()
        // A RuntimeException while creating the WebView is reported as channel unavailable, and
        // the screen is left unchanged.
        webView = try {
            WebView(this)
        } catch (_: RuntimeException) {
            coordinator?.channelUnavailable(attemptId)
            return
        }.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(false)
            }
            // Callbacks from a view that is no longer the current one are always blocked. Web URLs
            // load in place; other main-frame URLs go to launchExternal; subframe non-web URLs are
            // dropped.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (webView !== view) return true
                    val target = request.url.toString()
                    if (PaymentUrl.isWeb(target)) return false
                    if (request.isForMainFrame) launchExternal(target)
                    return true
                }

                // The legacy callback has no main-frame flag, so every non-web URL is handed to
                // launchExternal.
                @Deprecated("Legacy WebView callback")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (webView !== view) return true
                    if (PaymentUrl.isWeb(url)) return false
                    launchExternal(url)
                    return true
                }
            }
        }
        // The return-and-query button sits above the page, and the WebView gets weight 1 with zero
        // height, so it fills the remaining space.
        val content = OrangeUi.column(this).apply {
            addView(
                OrangeUi.button(this@PaymentPanel, "返回并查询支付结果") {
                    clearWebView()
                    coordinator?.startResultPolling(attemptId)
                },
            )
        }
        val webHost = requireNotNull(webView)
        content.addView(
            webHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        setContentView(content)
        // Only a web Referer without line breaks is sent as a header.
        val referer = order.referer?.takeIf { PaymentUrl.isWeb(it) && '\r' !in it && '\n' !in it }
        // Without an acceptable referer the page loads with no extra headers.
        val headers = referer?.let { mapOf("Referer" to it) } ?: emptyMap()
        webHost.loadUrl(order.data, headers)
    }

    private fun showChannelUnavailable() {
        // The coordinator is told even when the panel is finishing and no dialog can be shown.
        coordinator?.channelUnavailable(attemptId)
        if (isFinishing || isDestroyed) return
        channelUnavailableDialog?.dismiss()
        val notice = NoticeDialog(
            this,
            "支付渠道不可用",
            "当前支付方式暂时无法使用，请返回游戏后查询订单结果。",
            "知道了",
            cancelable = false,
        )
        channelUnavailableDialog = notice
        // Only the dialog still held in the field clears it, so a late dismiss from a replaced
        // dialog does not null the newer one.
        notice.setOnDismissListener {
            if (channelUnavailableDialog === notice) channelUnavailableDialog = null
        }
        notice.show()
    }

    private fun openTengtren(attempt: PaymentCoordinator.Attempt) {
        try {
            // No order or no params for the chosen pay type means the channel is reported
            // unavailable without a launch.
            val params = attempt.order?.let { TengtrenPayment.params(it, attempt.payType) }
            if (params == null) {
                coordinator?.channelUnavailable(attemptId)
                return
            }
            // Set before launch so that onResume, when the user returns, starts polling.
            externalPayment = true
            val launched = TengtrenPayment.launch(this, params) {
                if (isFinishing || isDestroyed) return@launch
                // The callback acts only if the panel is alive and the coordinator still holds
                // this very attempt object; a replaced attempt is left alone.
                if (coordinator?.current(attemptId) === attempt) {
                    externalPayment = false
                    coordinator?.startResultPolling(attemptId)
                }
            }
            // A launch that reports false resets the flag, so a later try is not blocked.
            if (!launched) {
                externalPayment = false
                coordinator?.channelUnavailable(attemptId)
            }
        } catch (_: RuntimeException) {
            externalPayment = false
            // A RuntimeException also releases TengtrenPayment; a LinkageError only resets state
            // and reports the channel unavailable.
            TengtrenPayment.release(this)
            coordinator?.channelUnavailable(attemptId)
        } catch (_: LinkageError) {
            externalPayment = false
            coordinator?.channelUnavailable(attemptId)
        }
    }

    private fun launchExternal(url: String) {
        val attempt = coordinator?.current(attemptId) ?: return
        if (externalPayment || attempt.polling || attempt.busy || attempt.uncertain || attempt.order?.status !in listOf(com.talrivan.sdk.network.PaymentStatus.CREATED, com.talrivan.sdk.network.PaymentStatus.PENDING)) return
        // Only the schemes listed here are opened; any other non-web URL marks the channel
        // unavailable.
        if (PaymentUrl.scheme(url) !in listOf("alipays", "alipay", "weixin")) {
            coordinator?.channelUnavailable(attemptId)
            return
        }
        try {
            // The flag is set before startActivity, so onResume after the outside app returns
            // starts polling; both caught failures reset it.
            externalPayment = true
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            externalPayment = false
            coordinator?.channelUnavailable(attemptId)
        } catch (_: SecurityException) {
            externalPayment = false
            coordinator?.channelUnavailable(attemptId)
        }
    }

    private fun showPollingLoading() {
        // Idempotent while an overlay exists. The panel content is blanked with an empty View so
        // only the overlay is visible.
        if (loadingDialog != null) return
        setContentView(View(this))
        val sizeFactor = OrangeUi.compactSizeFactor(this)
        // Scales a dp value by the compact factor and rounds it: with a factor of 0.8, 20 gives
        // 16.5, which becomes 16.
        fun sized(value: Int) = (value * sizeFactor + 0.5f).toInt()
        val content = OrangeUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(OrangeUi.dp(context, sized(20)), OrangeUi.dp(context, sized(26)), OrangeUi.dp(context, sized(20)), OrangeUi.dp(context, sized(8)))
            addView(OrangeUi.text(this@PaymentPanel, "正在确认支付结果", sizeFactor * 14f).apply { gravity = Gravity.CENTER })
            OrangeUi.gap(this, sized(22))
            addView(OrangeUi.text(this@PaymentPanel, "可返回游戏，订单结果将在后台继续确认。", sizeFactor * 11f, OrangeUi.error).apply { gravity = Gravity.CENTER; setLineSpacing(OrangeUi.dp(context, sized(3)).toFloat(), 1f) })
            OrangeUi.gap(this, sized(18))
            addView(StoneProgress(context, sizeFactor), LinearLayout.LayoutParams(OrangeUi.dp(context, sized(214)), OrangeUi.dp(context, sized(23))))
            OrangeUi.gap(this, sized(20))
            addView(OrangeUi.text(this@PaymentPanel, "正在安全查询订单…", sizeFactor * 11f).apply { gravity = Gravity.CENTER })
        }
        val actionHost = OrangeUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, OrangeUi.dp(context, sized(16)))
            addView(
                OrangeUi.button(this@PaymentPanel, "返回游戏") { closePayment() }.apply {
                    textSize = 12f * sizeFactor
                    minHeight = 0
                    minimumHeight = 0
                    setPadding(OrangeUi.dp(context, sized(8)), 0, OrangeUi.dp(context, sized(8)), 0)
                },
                LinearLayout.LayoutParams(OrangeUi.dp(context, sized(112)), OrangeUi.dp(context, sized(32))),
            )
        }
        // Not cancelable, so the overlay leaves only through its return button, a re-render or
        // dismissPollingLoading.
        loadingDialog = SdkOverlay(this, cancelable = false).also { overlay ->
            overlay.setContentView(
                OrangePanel(
                    this,
                    content,
                    footer = actionHost,
                    designHeightDp = sized(230),
                    designWidthDp = sized(300),
                    backgroundScaleType = ImageView.ScaleType.FIT_XY,
                ),
            )
            overlay.show()
        }
    }

    private fun dismissPollingLoading() { loadingDialog?.dismiss(); loadingDialog = null }
    /**
     * The field is nulled first, so the client's identity check rejects late callbacks from this
     * view. A fresh client is set before stopping and destroying the view.
     */
    private fun clearWebView() {
        val view = webView ?: return
        webView = null
        (view.parent as? ViewGroup)?.removeView(view)
        view.webViewClient = WebViewClient()
        view.stopLoading()
        view.destroy()
    }
    /**
     * Disabled buttons are dimmed to 60% alpha as well as made unclickable.
     */
    private fun compactButton(
        label: String,
        primary: Boolean,
        enabled: Boolean,
        action: () -> Unit,
    ): Button = OrangeUi.button(this, label, primary, action).apply { isEnabled = enabled; alpha = if (enabled) 1f else 0.6f }
    /**
     * Tells the coordinator before finishing; the close in onDestroy may then run a second time
     * for the same attempt.
     */
    private fun closePayment() { coordinator?.close(attemptId); finish() }
    override fun onBackPressed() {
        val attempt = coordinator?.current(attemptId)
        // Back is ignored while polling. With a web page open it acts like the return-and-query
        // button; otherwise it closes the payment.
        if (attempt?.polling == true) return
        if (webView != null) { clearWebView(); coordinator?.startResultPolling(attemptId) } else closePayment()
    }

    override fun onDestroy() {
        dismissPollingLoading()
        channelUnavailableDialog?.dismiss()
        channelUnavailableDialog = null
        TengtrenPayment.release(this)
        clearWebView()
        handler.removeCallbacks(hostCheck)
        coordinator?.removeObserver(observer)
        // The attempt is closed only on a real finish, so a panel recreated after a configuration
        // change finds it again.
        if (isFinishing && !isChangingConfigurations) coordinator?.close(attemptId)
        super.onDestroy()
    }
}
