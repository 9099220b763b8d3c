/*
 * Builds a notice overlay by passing its arguments to noticeContent. A null cancelText is passed
 * through unchanged.
 */
package com.talrivan.sdk.ui

import android.graphics.Color
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/** Overlay showing a notice with a confirm and an optional cancel button. */
internal class NoticeDialog(
    panel: SdkPanel,
    title: String = "温馨提示",
    message: CharSequence,
    confirmText: String = "我知道了",
    cancelText: String? = null,
    cancelable: Boolean = true,
    compact: Boolean = false,
    messageColor: Int = Color.WHITE,
    onCancel: () -> Unit = {},
    onConfirm: () -> Unit = {},
) : SdkOverlay(panel, cancelable) {
    // Both handlers call dismiss before running their callback.
    init {
        setContentView(noticeContent(
            panel, title, message, confirmText, cancelText, messageColor, compact,
            { dismiss(); onCancel() },
        ) { dismiss(); onConfirm() })
    }
}

internal fun SdkPanel.dp(value: Int): Int = OrangeUi.dp(this, value)
internal fun SdkPanel.compactSizeFactor(): Float = OrangeUi.compactSizeFactor(this)
internal fun LinearLayout.gap(height: Int) = OrangeUi.gap(this, height)

/*
 * Builds a notice dialog as an OrangePanel, with a body column that holds a centered title and
 * message and a footer that holds a confirm button and an optional cancel button. The compact flag
 * swaps every dimension for small base values multiplied by the panel's compact factor. The normal
 * layout uses fixed larger sizes instead. Button clicks go straight to the onConfirm and onCancel
 * callbacks.
 */
// 通用信息弹窗，基于 OrangePanel。
internal fun noticeContent(
    panel: SdkPanel,
    title: String,
    message: CharSequence,
    confirmText: String,
    cancelText: String? = null,
    messageColor: Int = Color.WHITE,
    compact: Boolean = false,
    onCancel: () -> Unit = {},
    onConfirm: () -> Unit,
): OrangePanel = with(OrangeUi) {
    val compactScale = if (compact) panel.compactSizeFactor() else 1f
    // Scales a base value and rounds it to the nearest integer. With a factor of 0.8, sized(20)
    // gives 20 * 0.8 + 0.5 = 16.5, which truncates to 16.
    fun sized(base: Int): Int = (base * compactScale + 0.5f).toInt()
    val body = column(panel).apply {
        setPadding(
            panel.dp(if (compact) sized(20) else 32),
            panel.dp(if (compact) sized(16) else 50),
            panel.dp(if (compact) sized(20) else 32),
            panel.dp(sized(12)),
        )
        addView(text(panel, title, if (compact) 14f * compactScale else 22f).apply { gravity = Gravity.CENTER })
        gap(if (compact) sized(21) else 48)
        val messageView = text(
            panel,
            message.toString(),
            if (compact) 11f * compactScale else 18f,
            messageColor,
        ).apply {
            // The view was built from a plain String, so the original CharSequence is set again
            // here to keep any spans, such as clickable links, that toString dropped.
            text = message
            // 仅当文本含可点击链接时才启用链接点击
            if (message is Spanned && message.getSpans(0, message.length, ClickableSpan::class.java).isNotEmpty()) {
                movementMethod = LinkMovementMethod.getInstance()
            }
            gravity = Gravity.CENTER
            if (compact) {
                setPadding(panel.dp(sized(10)), 0, panel.dp(sized(10)), 0)
            }
        }
        addView(messageView)
    }
    val footer = column(panel).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(panel.dp(sized(28)), 0, panel.dp(sized(28)), panel.dp(if (compact) sized(10) else 24))
        val confirmButton = button(panel, confirmText, action = onConfirm)
        if (compact) {
            addView(
                LinearLayout(panel).apply {
                    gravity = Gravity.CENTER
                    // Cancel comes before confirm, so confirm sits on the right.
                    val buttons = if (cancelText != null) {
                        listOf(
                            button(panel, cancelText, primary = false, onCancel),
                            confirmButton,
                        )
                    } else {
                        listOf(confirmButton)
                    }
                    buttons.forEachIndexed { index, item ->
                        item.textSize = 11f * compactScale
                        // Both the TextView minimum height and the View minimum height are cleared
                        // so that neither keeps the button taller than the 30 dp height set below.
                        item.minHeight = 0
                        item.minimumHeight = 0
                        item.setPadding(panel.dp(sized(8)), 0, panel.dp(sized(8)), 0)
                        addView(
                            item,
                            LinearLayout.LayoutParams(
                                panel.dp(sized(72)),
                                panel.dp(sized(30)),
                            ).apply {
                                // Only buttons after the first get a start margin, which leaves a
                                // gap between them without indenting the first.
                                if (index > 0) marginStart = panel.dp(sized(32))
                            },
                        )
                    }
                },
            )
            // Leaving here stops compact mode from also adding the buttonRow or the fixed 140 by
            // 48 dp button below.
            return@apply
        }
        if (cancelText != null) {
            addView(
                buttonRow(
                    panel,
                    button(panel, cancelText, primary = false, onCancel),
                    confirmButton,
                ),
            )
        } else {
            addView(
                confirmButton,
                LinearLayout.LayoutParams(
                    panel.dp(140),
                    panel.dp(48),
                ),
            )
        }
    }
    // Compact mode scales the panel size down from 165 by 264 dp.
    OrangePanel(
        context = panel,
        content = body,
        footer = footer,
        designWidthDp = if (compact) sized(165) else 280,
        designHeightDp = if (compact) sized(264) else 438,
        backgroundScaleType = ImageView.ScaleType.FIT_XY,
    )
}
