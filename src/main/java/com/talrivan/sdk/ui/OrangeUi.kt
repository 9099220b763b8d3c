/*
 * Builds the SDK's dialog screens in code from one warm colour palette and factory methods that
 * return ready-styled views. Every size goes through dp, so callers pass density-independent
 * integers and get pixels back, while text sizes stay plain floats read as sp. Small builders such
 * as text, button and column feed larger ones. link, authButton and authLink restyle a button,
 * page and loadingContent stack titles, texts and gaps in a column, and infoRow and buttonRow
 * place children in a LinearLayout. gap, fullButton and infoRow add to a parent they are given,
 * while the rest return an unattached view, some with layout params already set.
 */
package com.talrivan.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talrivan.sdk.R
import kotlin.math.min

internal object OrangeUi {
    private const val CONTENT_OFFSET_LEFT = 10

    val surface = Color.rgb(32, 28, 23)
    /**
     * These aliases are read once when the object is set up, so changing surface or ink also
     * changes brandBackground or accent.
     */
    val brandBackground = surface
    val ink = Color.rgb(226, 193, 136)
    val accent = ink
    val muted = Color.rgb(150, 142, 136)
    val line = Color.rgb(184, 158, 121)
    /**
     * Despite the name this is a near-white tone; loadingContent uses it for its description text.
     */
    val error = Color.rgb(255, 241, 217)
    val bright = Color.rgb(255, 234, 205)
    val loginLink = Color.rgb(255, 215, 80)

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; at density 2.625, 3dp gives
     * 7.875 + 0.5 = 8.375, which becomes 8 px.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    // Scale factor relative to a 360dp shortest side, clamped to [1, 1.5].
    fun compactSizeFactor(context: Context): Float {
        val configuration = context.resources.configuration
        val shortestDp = min(configuration.screenWidthDp, configuration.screenHeightDp)
        // For example, a 411dp shortest side gives about 1.14, 320dp gives 0.89 and is raised to
        // 1, and 600dp gives 1.67 and is capped at 1.5.
        return (shortestDp / 360f).coerceIn(1f, 1.5f)
    }

    fun background(
        context: Context,
        color: Int,
        radius: Int = 20,
        border: Int? = null
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
        // The 1dp stroke is drawn only when a border colour is passed; otherwise the shape is a
        // filled rounded rectangle.
        if (border != null) setStroke(dp(context, 1), border)
    }

    fun text(
        context: Context,
        value: String,
        size: Float = 20f,
        color: Int = ink
    ): StoneTextView =
        StoneTextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            includeFontPadding = false
            // Adds a black drop shadow 1dp below the glyphs with a 2dp blur; button repeats the
            // same shadow.
            setShadowLayer(dp(context, 2).toFloat(), 0f, dp(context, 1).toFloat(), Color.BLACK)
        }

    fun column(context: Context, padding: Int = 0): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(context, padding),
                dp(context, padding),
                dp(context, padding),
                dp(context, padding)
            )
        }

    fun gap(parent: LinearLayout, height: Int) {
        parent.addView(View(parent.context), LinearLayout.LayoutParams(1, dp(parent.context, height)))
    }

    fun button(context: Context, label: String, primary: Boolean = true, action: () -> Unit): StoneButton =
        StoneButton(context).apply {
            text = label
            textSize = 18f
            letterSpacing = 0.08f
            isAllCaps = false
            typeface = Typeface.create("serif", Typeface.BOLD)
            // A ColorStateList takes the first state set that matches, so the disabled entry comes
            // first and a disabled button stays line-coloured even if pressed. The empty set at
            // the end is the default for enabled idle buttons.
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf()
                    ),
                    intArrayOf(line, bright, bright, line)
                )
            )
            setShadowLayer(dp(context, 2).toFloat(), 0f, dp(context, 1).toFloat(), Color.BLACK)
            setBackgroundResource(R.drawable.lx_ui_button)
            minHeight = dp(context, 48)
            // minHeight is TextView's own limit and minimumHeight is View's, so both are set to
            // keep the button at least 48dp tall.
            minimumHeight = dp(context, 48)
            minWidth = 0
            // Clearing both minimum widths lets the button shrink to its text plus the 10dp side
            // padding set below.
            minimumWidth = 0
            includeFontPadding = false
            setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8))
            // Removes any press elevation animation the button style may bring, so only the
            // background drawable and text colour react to touch.
            stateListAnimator = null
            setOnClickListener { action() }
        }

    fun link(context: Context, label: String, action: () -> Unit): StoneButton =
        button(context, label, false, action).apply {
            // With the background removed and a single muted colour, the link has no pressed or
            // disabled colour change.
            background = null
            letterSpacing = 0f
            textSize = 18f
            setTextColor(muted)
        }

    fun authButton(context: Context, label: String, action: () -> Unit): StoneButton =
        button(context, label, true, action).apply {
            // Replaces the four-state list from button, so pressed and selected no longer change
            // colour: any enabled state is bright and only disabled turns line.
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf()
                    ),
                    intArrayOf(line, bright)
                )
            )
            // These 168 by 54dp params apply when the caller uses addView without params; passing
            // explicit params replaces them.
            layoutParams = LinearLayout.LayoutParams(
                dp(context, 168),
                dp(context, 54)
            )
        }

    fun authLink(context: Context, label: String, action: () -> Unit): StoneButton =
        link(context, label, action).apply {
            setTextColor(Color.rgb(200, 192, 186))
            // Zero width with weight 1 makes several auth links in one horizontal row share its
            // width equally.
            layoutParams = LinearLayout.LayoutParams(
                0,
                dp(context, 48),
                1f
            )
        }

    fun fullButton(parent: LinearLayout, button: Button) {
        parent.addView(
            button,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(parent.context, 48)
            )
        )
    }

    /**
     * Known title strings map to their own drawable, and the string is kept as contentDescription
     * so screen readers still announce it. Any other string falls back to 22sp centred text.
     */
    fun title(context: Context, value: String): View = when (value) {
        "手机登录" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_phone_login)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "账号登录" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_login)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "快速注册" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_quick_register)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "我的账号" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_account)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "确认订单" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_order)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "支付结果确认中" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_payment_pending)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "绑定手机" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_phone_bind)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "创建账号" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_register)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "个人中心" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_personal_center)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "找回密码" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_password_recovery)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "重设密码" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_password_reset)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "实名认证" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_identity)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        "解绑手机" -> ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_title_phone_unbind)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = value
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        else -> text(context, value, 22f).apply {
            gravity = Gravity.CENTER
        }
    }.apply {
        // Applied after the when, so images and fallback text alike fill the width and are 32dp
        // tall.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 32)
        )
    }

    fun page(context: Context, title: String? = null): LinearLayout =
        column(context).apply {
            setPadding(dp(context, 29), dp(context, 35), dp(context, 49), dp(context, 22))
            // The qualifier makes the call reach this object's title builder even though a String
            // parameter of the same name is in scope. The title becomes the page's first child.
            if (title != null) addView(this@OrangeUi.title(context, title))
        }

    fun infoBox(context: Context): LinearLayout =
        column(context).apply {
            setBackgroundResource(R.drawable.lx_ui_info)
            setPadding(dp(context, 30), dp(context, 12), dp(context, 20), dp(context, 12))
            // Keeps the info panel at least 139dp tall even with few rows.
            minimumHeight = dp(context, 139)
        }

    /**
     * Adds one label and value row to parent and returns the value view, so the caller can change
     * the shown value later.
     */
    fun infoRow(parent: LinearLayout, label: String, value: String): TextView {
        val row = LinearLayout(parent.context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 35)
        }
        // The label has a fixed 90dp width so values in rows of the same box line up on one
        // column.
        row.addView(
            text(parent.context, label, 20f, muted),
            LinearLayout.LayoutParams(dp(parent.context, 90), LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        val valueView = text(parent.context, value).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setTextIsSelectable(true)
        }
        // Zero width with weight 1 gives the value all width left after the label, and its END
        // gravity pushes the text to the right edge.
        row.addView(
            valueView,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        parent.addView(
            row,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        return valueView
    }

    /**
     * Lays out two buttons side by side and centred. The normal row is 140 + 24 + 140 = 304dp
     * wide; with wideRight it is 140 + 34 + 161 = 335dp.
     */
    fun buttonRow(
        context: Context,
        left: Button,
        right: Button,
        wideRight: Boolean = false
    ): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(left, LinearLayout.LayoutParams(dp(context, 140), LinearLayout.LayoutParams.WRAP_CONTENT))
            if (wideRight) {
                // This changes the background of the right button passed in, so it stays wide even
                // if that button is used elsewhere later.
                right.setBackgroundResource(R.drawable.lx_ui_button_wide)
            }
            addView(
                right,
                LinearLayout.LayoutParams(
                    dp(context, if (wideRight) 161 else 140),
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dp(context, if (wideRight) 34 else 24)
                }
            )
        }

    /**
     * Stacks the title, description, progress bar and status vertically, with 22, 6 and 16dp gaps
     * between them, in a column at least 323dp tall.
     */
    fun loadingContent(
        context: Context,
        title: String,
        description: String,
        status: String
    ): View = column(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        minimumHeight = dp(context, 323)
        setPadding(dp(context, 27), dp(context, 86), dp(context, 47), dp(context, 25))
        addView(text(context, title, 22f).apply { gravity = Gravity.CENTER })
        gap(this, 22)
        addView(text(context, description, 18f, error).apply {
            gravity = Gravity.CENTER
            setLineSpacing(dp(context, 2).toFloat(), 1f)
        })
        gap(this, 6)
        // The progress view gets a fixed 214 by 23dp size and is centred by the column's
        // horizontal gravity.
        addView(
            StoneProgress(context),
            LinearLayout.LayoutParams(dp(context, 214), dp(context, 23))
        )
        gap(this, 16)
        addView(text(context, status, 20f).apply { gravity = Gravity.CENTER })
    }
}
