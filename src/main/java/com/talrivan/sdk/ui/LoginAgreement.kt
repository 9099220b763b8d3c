/*
 * A centred row with an agreement checkbox and three agreement links separated by "、". Each link
 * opens an AgreementDialog with its page. The checkbox starts from the runtime's stored
 * acceptance, and a user click saves the new state and marks the choice as manual. While attached,
 * the row observes the runtime, and each notification either saves the manual choice again or
 * reloads the stored value. requireAccepted() returns whether the box is checked and, when it is
 * not, shows a single reminder dialog with clickable agreement names.
 */
package com.talrivan.sdk.ui

import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.R
import com.talrivan.sdk.SdkRuntime

/** 协议勾选框与协议入口，并记住同意状态。*/
internal class LoginAgreement(context: SdkPanel) : LinearLayout(context) {
    /**
     * May be null; then the box starts unchecked and no choice is saved.
     */
    private val runtime = LXGameSDK.runtime
    private val panel = context
    private val agreements = listOf(
        "用户协议" to "https://sdk-docs.example/opensdk/html/protocol.html",
        "隐私协议" to "https://sdk-docs.example/opensdk/html/privacy.html",
        "SDK清单" to "https://sdk-docs.example/opensdk/html/thirdsdk.html",
    )
    private var reminder: NoticeDialog? = null
    /**
     * Once the user has clicked the box, their choice wins over values reloaded from the runtime.
     */
    private var manuallyChanged = false
    /**
     * Held in a field so onDetachedFromWindow can remove the same lambda it registered.
     */
    private val configObserver: () -> Unit = { applyDefault() }
    private val checkbox = StoneCheckBox(context).apply {
        text = "阅读并同意"
        textSize = 14f
        setTextColor(Color.rgb(220, 220, 220))
        buttonTintList = null
        setButtonDrawable(R.drawable.lx_ui_agreement_check)
        isChecked = runtime?.protocolAccepted == true
        // Every user click saves the box's checked state and locks out later reloads from the
        // runtime.
        setOnClickListener {
            manuallyChanged = true
            runtime?.saveProtocolChoice(isChecked)
        }
        minHeight = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
    }

    init {
        gravity = Gravity.CENTER
        addView(checkbox, LayoutParams(LayoutParams.WRAP_CONTENT, OrangeUi.dp(context, 32)))
        // Separators go only before the second and later links, so three links get two separators.
        agreements.forEachIndexed { index, (name, url) ->
            if (index > 0) {
                addView(
                    OrangeUi.text(context, "、", 14f, checkbox.currentTextColor).apply {
                        gravity = Gravity.CENTER
                        isClickable = false
                        isFocusable = false
                    },
                    LayoutParams(LayoutParams.WRAP_CONTENT, OrangeUi.dp(context, 32)),
                )
            }
            addView(
                OrangeUi.link(context, name) { AgreementDialog(context, name, url).show() }.apply {
                    textSize = 14f
                    typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
                    setTextColor(Color.rgb(112, 184, 62))
                    minHeight = 0
                    minimumHeight = 0
                    setPadding(0, 0, 0, 0)
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, OrangeUi.dp(context, 32)),
            )
        }
    }

    val accepted: Boolean
        get() = checkbox.isChecked

    fun requireAccepted(): Boolean {
        if (accepted) {
            return true
        }
        // At most one reminder is shown at a time: the field stays set until dismissal clears it,
        // and nothing is shown while the panel is finishing.
        if (reminder == null && !panel.isFinishing) {
            reminder = NoticeDialog(
                panel,
                message = reminderMessage(),
                confirmText = "确认",
                cancelText = "取消",
            ).also {
                it.setOnDismissListener { reminder = null }
                it.show()
            }
        }
        return false
    }

    private fun reminderMessage() = SpannableString("请勾选阅读并同意用户协议、隐私协议、sdk清单").apply {
        agreements.forEach { (name, url) ->
            val start = indexOf(name, ignoreCase = true)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    AgreementDialog(panel, name, url).show()
                }

                override fun updateDrawState(paint: TextPaint) {
                    // Only non-stroke passes get the link colour, and links are drawn without an
                    // underline.
                    if (paint.style != Paint.Style.STROKE) {
                        paint.color = Color.rgb(112, 184, 62)
                    }
                    paint.isUnderlineText = false
                }
            }, start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observes the runtime while attached and syncs once right away, in case values changed
        // while detached.
        runtime?.observe(configObserver)
        applyDefault()
    }

    override fun onDetachedFromWindow() {
        runtime?.removeObserver(configObserver)
        // Dismisses the reminder so the dialog does not outlive the row.
        reminder?.dismiss()
        reminder = null
        super.onDetachedFromWindow()
    }

    /**
     * With a manual choice the box's state is saved again; otherwise the box follows the runtime's
     * stored acceptance.
     */
    private fun applyDefault() {
        if (manuallyChanged) {
            runtime?.saveProtocolChoice(checkbox.isChecked)
        } else {
            checkbox.isChecked = runtime?.protocolAccepted == true
        }
    }
}
