/*
 * Builds a notice overlay by passing its arguments to noticeContent. A null cancelText is passed
 * through unchanged.
 */
package com.talrivan.sdk.ui

/** Overlay showing a notice with a confirm and an optional cancel button. */
internal class NoticeDialog(
    panel: SdkPanel,
    title: String = "温馨提示",
    message: CharSequence,
    confirmText: String = "我知道了",
    cancelText: String? = null,
    cancelable: Boolean = true,
    compact: Boolean = false,
    messageColor: Int = -1,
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
