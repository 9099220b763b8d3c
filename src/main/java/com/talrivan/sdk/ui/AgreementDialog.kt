/*
 * Shows an agreement page in a WebView inside an OrangePanel. A status text sits over the WebView,
 * showing loading progress and, after a main-frame failure, acting as a retry button. The
 * WebViewClient switches the status and the WebView between these states, using a failed flag it
 * shares with the click listener. Both dismissing the overlay and detaching the body from its
 * window lead to release. The released flag makes release run only once, and later callbacks check
 * it before touching the WebView.
 */
package com.talrivan.sdk.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

/**
 * 应用内协议阅读层：只放行 https 导航；禁 JS、禁 file/content 访问。
 * 内容放在带关闭键的 OrangePanel 中。
 */
internal class AgreementDialog(panel: SdkPanel, title: String, url: String) : SdkOverlay(panel, false) {
    /**
     * Created with the panel as its context and owned by this overlay until release destroys it.
     */
    private val web = WebView(panel)
    private var released = false

    init {
        val body = FrameLayout(panel).apply {
            setBackgroundColor(Color.WHITE)
            contentDescription = title
        }
        web.setBackgroundColor(Color.WHITE)
        web.settings.apply {
            javaScriptEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = false
            loadWithOverviewMode = false
        }
        body.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val status = TextView(panel).apply {
            text = "正在加载…"
            textSize = 16f
            setTextColor(0xFF444444.toInt())
            setBackgroundColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        // Added after the WebView with the same full size, so it covers the page until
        // onPageFinished hides it.
        body.addView(status, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Set only by fail and cleared by onPageStarted, so a tap on the status reloads the url
        // only while the error text is shown.
        var failed = false
        status.setOnClickListener { if (failed && !released) web.loadUrl(url) }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                // 只放行 https；http/file/content/market 等一律拦下。返回 true 表示本 WebView 已处理(已拦截)。
                request.url.scheme != "https"

            override fun onPageStarted(view: WebView, address: String?, favicon: Bitmap?) {
                failed = false
                status.text = "正在加载…"
                status.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, address: String?) {
                // If fail ran during this load, returning here keeps the retry text over the page
                // instead of revealing a broken one.
                if (released || failed) return
                status.visibility = View.GONE
                web.visibility = View.VISIBLE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors for subresources such as images are ignored; only a main-frame error
                // switches to the retry state.
                if (request.isForMainFrame && !released) fail()
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (request.isForMainFrame && !released) fail()
            }

            private fun fail() {
                failed = true
                // INVISIBLE rather than GONE keeps the WebView's layout while the status covers
                // it.
                web.visibility = View.INVISIBLE
                status.text = "加载失败，点击重试"
                status.visibility = View.VISIBLE
            }
        }
        body.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Releasing here also covers the body leaving its window without the overlay being
            // dismissed.
            override fun onViewDetachedFromWindow(v: View) = release()
        })

        setContentView(
            OrangePanel(
                context = panel,
                content = body,
                close = { dismiss() },
                scrollContent = false,
            ),
        )

        setOnDismissListener { release() }
        web.loadUrl(url)
    }

    /** 停止加载、从父布局移除并销毁 WebView；重复调用无效。 */
    private fun release() {
        if (released) return
        released = true
        // Loading is stopped and the view detached before destroy, so the WebView is out of the
        // layout when it is destroyed.
        web.stopLoading()
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
    }
}
