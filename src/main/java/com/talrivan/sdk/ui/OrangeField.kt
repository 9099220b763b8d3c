/*
 * A labelled single-line text field with a fixed-width header that holds a right-aligned caption
 * and optional link buttons, followed by a backgrounded row with the EditText and optional
 * trailing buttons. In password fields an eye button switches the input's transformation method
 * between masked and plain, and showPassword and clearSecret set the same state from outside.
 * fitScale stores a scale that onLayout later reads when it sizes the eye's touch area, so the
 * enlarged target only reflects the scale after the next layout pass. Tapping anywhere on the
 * field focuses the input and asks for the soft keyboard.
 */
package com.talrivan.sdk.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import com.talrivan.sdk.R
import com.talrivan.sdk.ui.OrangeUi.dp
import kotlin.math.ceil
import kotlin.math.max

internal class OrangeField(
    context: Context,
    private val label: String,
    hint: String,
    password: Boolean = false,
    wide: Boolean = false,
    showToggle: Boolean = true,
    loginField: Boolean = false, forgot: Boolean = false, nextAction: Boolean = false, required: Boolean = false, // callers' hints, unused
) : LinearLayout(context) {
    /**
     * Public so callers can read and watch the text; the override adds its flags after super has
     * filled outAttrs, so the flags set by the base class are kept and these two are added on top.
     */
    val input = object : EditText(context) {
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
            val connection = super.onCreateInputConnection(outAttrs)
            // 禁止输入法使用提取界面和全屏模式。
            outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
            return connection
        }
    }
    private val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val caption = OrangeUi.text(context, label, 20f, OrangeUi.muted)
    private var trailingIconButton: ImageButton? = null
    private var visibilityButton: ImageButton? = null
    /**
     * Defaults to 1 until fitScale runs; onLayout divides the 48dp edge target by it.
     */
    private var targetScale = 1f

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 42)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        input.id = View.generateViewId()
        // Links the caption to the input for accessibility services, which is why the input needs
        // a generated id first.
        caption.labelFor = input.id
        caption.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        caption.setPadding(0, 0, dp(context, 12), 0)
        header.addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(header, LayoutParams(dp(context, 92), LayoutParams.WRAP_CONTENT))

        row.setBackgroundResource(if (wide) R.drawable.lx_ui_input_wide else R.drawable.lx_ui_input)
        input.hint = hint
        input.textSize = 20f
        input.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        input.setTextColor(Color.WHITE)
        input.setHintTextColor(OrangeUi.muted)
        input.isSingleLine = true
        // A password field starts masked because EditText applies a password transformation for
        // the password variation; the eye toggle depends on that, since it treats a non-null
        // transformation method as masked.
        input.inputType = InputType.TYPE_CLASS_TEXT or
            if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        input.background = null
        input.setPadding(dp(context, 12), 0, dp(context, 6), 0)
        input.includeFontPadding = false
        // The text is not kept in saved instance state, so it is empty after the view is
        // recreated.
        input.isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        row.addView(input, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        // The eye button exists only for password fields with showToggle, so visibilityButton
        // stays null in every other case.
        if (password && showToggle) {
            val eye = ImageButton(context)
            eye.background = null
            eye.setPadding(0, 0, 0, 0)
            eye.scaleType = ImageView.ScaleType.FIT_CENTER
            eye.setImageResource(R.drawable.lx_ui_eye_hidden)
            eye.contentDescription = "显示$label"
            eye.setOnClickListener {
                // True while the text is masked, so this click unmasks it; the selected state then
                // means the text is visible.
                val wasMasked = input.transformationMethod != null
                input.transformationMethod = if (wasMasked) null else PasswordTransformationMethod.getInstance()
                // Moves the cursor back to the end of the text after the transformation changes.
                input.setSelection(input.text.length)
                eye.isSelected = wasMasked
                eye.setImageResource(if (wasMasked) R.drawable.lx_ui_eye_visible else R.drawable.lx_ui_eye_hidden)
                eye.contentDescription = "${if (wasMasked) "隐藏" else "显示"}$label"
            }
            visibilityButton = eye
            row.addView(visibilityButton, LayoutParams(dp(context, 36), LayoutParams.MATCH_PARENT))
        }

        // The row's 36dp height is only a starting value; fitScale replaces it with a height
        // measured from the font.
        addView(row, LayoutParams(dp(context, 246), dp(context, 36)))
        setOnClickListener {
            input.requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, 0)
        }
    }

    internal fun fitScale(scale: Float, compact: Boolean = false) {
        targetScale = scale
        header.layoutParams.width = dp(context, 92)
        // Example: scale 0.5 gives 13/0.5 = 26, so 26sp; scale 1 gives 13, which is raised to the
        // 20sp floor.
        val fieldTextSize = maxOf(20f, 13f / scale)
        input.textSize = fieldTextSize
        caption.textSize = fieldTextSize
        val visibleHeight = dp(context, 36)
        // Font spacing rounded up plus 4dp, so a larger text size makes the row taller than 36dp.
        val textHeight = ceil(input.paint.fontSpacing.toDouble()).toInt() + dp(context, 4)
        val fieldHeight = max(visibleHeight, textHeight)
        row.layoutParams.height = fieldHeight
        // && binds tighter than ||, so this reads compact OR (scale ≥ 0.7 AND fontScale ≤ 1.2);
        // for example, scale 0.5 with compact false takes the else branch, giving 48dp/0.5, twice
        // the 48dp in pixels.
        val readableMinimum = if (compact || scale >= 0.7f && resources.configuration.fontScale <= 1.2f) {
            dp(context, 42)
        } else {
            // 缩放较小或系统字号较大时，按缩放比例保持触控高度。
            (dp(context, 48) / scale).toInt()
        }
        // Keeps at least 10dp of vertical room around the input row.
        minimumHeight = max(readableMinimum, fieldHeight + dp(context, 10))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val target = visibilityButton ?: return
        // 缩小眼睛图标，并把触控区域扩展到整行高度。
        val horizontalInset = (target.width * 0.2f).toInt()
        val verticalInset = (target.height * 0.2f).toInt()
        target.setPadding(horizontalInset, verticalInset, horizontalInset, verticalInset)
        val targetFrame = Rect(0, 0, target.width, target.height)
        // Converts the button's bounds into this view's coordinates, so the delegate rectangle
        // covers the whole field.
        offsetDescendantRectToMyCoords(target, targetFrame)
        val minimumEdgeTarget = (dp(context, 48) / targetScale).toInt()
        // Widens toward the right to at least 48dp/targetScale and clips at this view's width; at
        // scale 0.5 a 36dp button gets up to 96dp.
        targetFrame.right = minOf(width, max(targetFrame.right, targetFrame.left + minimumEdgeTarget))
        targetFrame.top = 0
        targetFrame.bottom = height
        // A view holds a single TouchDelegate, so only the eye button gets an enlarged target.
        touchDelegate = TouchDelegate(targetFrame, target)
    }

    /**
     * The link goes after the caption inside the fixed 92dp header; the button is returned so the
     * caller can keep a reference to it.
     */
    fun headerAction(label: String, action: () -> Unit): Button {
        val button = OrangeUi.link(context, label, action)
        header.addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        return button
    }

    fun trailingAction(button: Button) {
        // The button is 86dp wide, and the weighted input shrinks to fill what is left of the
        // 246dp row.
        row.addView(button, LayoutParams(dp(context, 86), LayoutParams.MATCH_PARENT))
    }

    fun trailingIcon(resource: Int, description: String, action: () -> Unit) {
        val button = ImageButton(context)
        button.background = null
        button.setImageResource(resource)
        button.scaleType = ImageView.ScaleType.FIT_CENTER
        button.contentDescription = description
        val inset = dp(button.context, 5)
        button.setPadding(inset, inset, inset, inset)
        button.setOnClickListener { action() }
        // Only the most recently added icon is kept here, so setEditable toggles only that one.
        trailingIconButton = button
        row.addView(button, LayoutParams(dp(context, 36), LayoutParams.MATCH_PARENT))
    }

    fun loginLayout() {
        // Replaces the centred gravity set in init and indents the field by 29dp from the start.
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(dp(context, 29), 0, 0, 0)
    }

    /**
     * Buttons added through headerAction or trailingAction are not tracked here, so their enabled
     * state stays with the caller.
     */
    fun setEditable(enabled: Boolean) {
        input.isEnabled = enabled
        visibilityButton?.isEnabled = enabled
        trailingIconButton?.isEnabled = enabled
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.6f
    }

    fun showPassword() {
        // Sets the same visible state as one click on the eye, and also unmasks fields that have
        // no eye button.
        input.transformationMethod = null
        visibilityButton?.let {
            it.isSelected = true
            it.setImageResource(R.drawable.lx_ui_eye_visible)
            it.contentDescription = "隐藏$label"
        }
    }

    fun clearSecret() {
        // 清空输入并恢复为隐藏显示。
        input.text.clear()
        // Applies the mask even to fields built with password false.
        input.transformationMethod = PasswordTransformationMethod.getInstance()
        visibilityButton?.let {
            it.isSelected = false
            it.setImageResource(R.drawable.lx_ui_eye_hidden)
            it.contentDescription = "显示$label"
        }
    }
}
