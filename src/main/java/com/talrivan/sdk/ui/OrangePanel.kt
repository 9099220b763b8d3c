/*
 * Shows content inside a card laid out at a fixed design size in dp, then scaled uniformly through
 * view scale transforms to fit the parent and centered, with an optional close button. The
 * constructor builds the view tree once: the content goes into a scrolling column, optionally with
 * a footer under it, or straight into the card. Each onMeasure detects the soft keyboard, moves
 * the footer between a pinned slot and the scrolling column, computes panelScale, adjusts text and
 * buttons through fitControls, and measures the card at design size. onLayout then centers the
 * card by its scaled size and places a close button that sits outside the card. panelScale and
 * untrimmedCardHeight are written in onMeasure and read in onLayout, so layout depends on a
 * measure pass having run first.
 */
package com.talrivan.sdk.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.talrivan.sdk.R
import java.util.IdentityHashMap

/**
 * A footer is accepted only when scrollContent is true; the init block's require throws otherwise.
 * With scaleToFit false the scale stays 1 and the card width is capped to the available width
 * instead.
 */
internal class OrangePanel(
    context: Context,
    content: View,
    close: (() -> Unit)? = null,
    private val footer: View? = null,
    private val designHeightDp: Int = 323,
    private val closeEndInsetDp: Int = 20,
    contentEndInsetDp: Int = 0,
    private val designWidthDp: Int = 526,
    scrollContent: Boolean = true,
    showBackground: Boolean = true,
    backgroundScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP,
    private val externalClose: Boolean = false,
    private val closeOnRightEdge: Boolean = false,
    private val scaleToFit: Boolean = true,
    private val trimBottomToContent: Boolean = false,
) : FrameLayout(context) {
    private val card = FrameLayout(context).apply { tag = "lx-panel" }
    private val scroll = ScrollView(context)
    private val body = OrangeUi.column(context)
    private val fixedLayout = OrangeUi.column(context)
    /**
     * Uniform scale applied to the card, and to a close button outside the card, about their
     * top-left corners.
     */
    private var panelScale = 1f
    /**
     * Keyed by view identity, so each TextView's first text size is kept as the base and repeated
     * measure passes never compound changes.
     */
    private val originalTextSizes = IdentityHashMap<TextView, Float>()
    private var closeButton: ImageButton? = null
    /**
     * A change in parent width, such as a rotation, resets normalHeight so the keyboard-free
     * height is learned again.
     */
    private var previousWidth = 0
    /**
     * Card height before trimming, used by onLayout for vertical centering so a trimmed card keeps
     * the same top edge.
     */
    private var untrimmedCardHeight = 0
    /**
     * Last card height limit seen without a keyboard; on older platforms a focused text field with
     * a smaller limit than this counts as keyboard-open.
     */
    private var normalHeight = 0
    /**
     * True while the footer sits inside the scrolling body instead of below the scroll view.
     */
    private var scrollingFooter = false

    init {
        fitsSystemWindows = false
        clipChildren = false
        if (showBackground) {
            card.addView(ImageView(context).apply {
                setImageResource(R.drawable.lx_ui_panel)
                scaleType = backgroundScaleType
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        if (scrollContent) {
            body.addView(content, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            scroll.addView(body)
            scroll.isFillViewport = false
            scroll.isVerticalScrollBarEnabled = false
            if (footer == null) {
                card.addView(scroll, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            } else {
                fixedLayout.setPadding(0, 0, OrangeUi.dp(context, contentEndInsetDp), 0)
                // A height of 0 with weight 1 gives the scroll view all the height the
                // wrap-content footer leaves free, keeping the footer pinned at the bottom.
                fixedLayout.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                fixedLayout.addView(footer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                card.addView(fixedLayout, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        } else {
            require(footer == null)
            card.addView(content, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        close?.let { close ->
            closeButton = ImageButton(context).apply {
                contentDescription = "关闭面板"
                background = null
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(
                    OrangeUi.dp(context, 11),
                    OrangeUi.dp(context, 5),
                    OrangeUi.dp(context, 11),
                    OrangeUi.dp(context, 5),
                )
                setImageDrawable(StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_pressed), context.getDrawable(R.drawable.lx_ui_close_pressed))
                    addState(intArrayOf(), context.getDrawable(R.drawable.lx_ui_close))
                })
                setOnClickListener { close() }
            }
            (if (externalClose || closeOnRightEdge) this else card).addView(
                closeButton,
                FrameLayout.LayoutParams(OrangeUi.dp(context, 48), OrangeUi.dp(context, 48)).apply {
                    leftMargin = OrangeUi.dp(context, 373)
                    topMargin = OrangeUi.dp(context, 16)
                },
            )
        }
        // Index 0 draws the card beneath a close button that was added directly to the panel.
        addView(card, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Leaves 16dp each side horizontally and 12dp above and below vertically; values are at
        // least 1 so the divisions below never hit zero.
        val cardWidthLimit = (parentWidth - paddingLeft - paddingRight - OrangeUi.dp(context, 32)).coerceAtLeast(1)
        val availableHeight = parentHeight - paddingTop - paddingBottom
        val cardHeightLimit = (availableHeight - OrangeUi.dp(context, 24)).coerceAtLeast(1)
        val visibleFrame = Rect()
        getWindowVisibleDisplayFrame(visibleFrame)
        if (previousWidth != parentWidth) {
            previousWidth = parentWidth
            normalHeight = 0
        }
        // Older platforms have no IME inset, so the keyboard is inferred from the shrunken window
        // or from a focused text field that lost height against the last keyboard-free height.
        val keyboard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
        } else {
            // Window height not covered by the visible frame; more than 100dp of it is treated as
            // an open keyboard.
            val keyboardHeight = rootView.height - visibleFrame.height()
            val focused = findFocus()
            keyboardHeight > OrangeUi.dp(context, 100) ||
                (focused?.onCheckIsTextEditor() == true &&
                    normalHeight - cardHeightLimit > OrangeUi.dp(context, 100))
        }
        // While the keyboard is up the footer scrolls with the content instead of staying pinned.
        if (footer != null && scrollingFooter != keyboard) {
            (footer.parent as ViewGroup).removeView(footer)
            if (keyboard) body.addView(footer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            else fixedLayout.addView(footer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            scrollingFooter = keyboard
        }
        if (!keyboard) normalHeight = cardHeightLimit
        // Reached only when the first measure after a width change already has the keyboard open;
        // the screen height minus 24dp stands in for the keyboard-free height.
        if (normalHeight == 0) {
            val screenHeight = resources.displayMetrics.heightPixels
            normalHeight = maxOf(cardHeightLimit, screenHeight - OrangeUi.dp(context, 24))
        }
        val designWidth = if (scaleToFit) OrangeUi.dp(context, designWidthDp)
        else minOf(OrangeUi.dp(context, designWidthDp), cardWidthLimit)
        val designHeight = OrangeUi.dp(context, if (scaleToFit) (designHeightDp * 1.1f).toInt() else designHeightDp)
        val referenceHeight = normalHeight + OrangeUi.dp(context, 24)
        val screenWidth = parentWidth - paddingLeft - paddingRight
        // Ratio of 16:9 or narrower gives 0, and a ratio 0.444 above it gives 1. Example:
        // 2400x1080px with no padding or keyboard gives 2.222, so the factor is 1.
        val wideScreenFactor = ((screenWidth.toFloat() / referenceHeight - 16f / 9f) / 0.44444445f)
            .coerceIn(0f, 1f)
        val mediumRatio = designHeightDp / 600f
        // Height share runs from designHeightDp/600 (0.538 for 323) toward 0.65 as the screen
        // widens. In the example at density 2: designHeight 710px, share 0.65, so panelScale is
        // min(2336/1052, 1080*0.65*1.1/710) = about 1.088.
        val adaptiveHeightRatio = mediumRatio + (maxOf(.65f, mediumRatio) - mediumRatio) * wideScreenFactor
        panelScale = minOf(
            cardWidthLimit.toFloat() / designWidth,
            referenceHeight * adaptiveHeightRatio * 1.1f / designHeight,
        )
        if (!scaleToFit) panelScale = 1f
        // Always passed 1f, so text is raised to at least 13sp and buttons to at least 48dp in
        // unscaled card units.
        fitControls(scroll, 1f)
        footer?.let { fitControls(it, 1f) }
        closeButton?.let { button ->
            val size = OrangeUi.dp(context, 48)
            (button.layoutParams as FrameLayout.LayoutParams).apply {
                width = size
                height = size
                // Inside the card the button is placed by gravity and end margins, so the initial
                // 373dp left margin is cleared here.
                gravity = Gravity.TOP or Gravity.END
                leftMargin = 0
                marginEnd = OrangeUi.dp(context, closeEndInsetDp)
                rightMargin = OrangeUi.dp(context, closeEndInsetDp)
                topMargin = OrangeUi.dp(context, 16)
            }
            // With a 48dp button this gives 11dp sides and 5dp top and bottom, leaving a 26x38dp
            // area for the drawable.
            val horizontalTextureInset = (size - OrangeUi.dp(context, 26)) / 2
            val verticalTextureInset = (size - OrangeUi.dp(context, 38)) / 2
            button.setPadding(
                horizontalTextureInset,
                verticalTextureInset,
                horizontalTextureInset,
                verticalTextureInset,
            )
        }
        card.apply {
            // Scaling about the top-left corner keeps the card's origin at its layout position, so
            // onLayout can center it by measuredWidth * panelScale.
            pivotX = 0f
            pivotY = 0f
            scaleX = panelScale
            scaleY = panelScale
        }
        card.measure(
            MeasureSpec.makeMeasureSpec(designWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                minOf(designHeight, (cardHeightLimit / panelScale).toInt()),
                MeasureSpec.EXACTLY,
            ),
        )
        untrimmedCardHeight = card.measuredHeight
        if (trimBottomToContent && footer == null && body.measuredHeight > 0) {
            (card.getChildAt(0) as? ImageView)?.layoutParams?.height = untrimmedCardHeight
            card.measure(
                MeasureSpec.makeMeasureSpec(designWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(minOf(untrimmedCardHeight, body.measuredHeight), MeasureSpec.EXACTLY),
            )
        }
        if (externalClose || closeOnRightEdge) closeButton?.let { button ->
            val size = OrangeUi.dp(context, 48)
            button.measure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            )
            button.pivotX = 0f
            button.pivotY = 0f
            button.scaleX = panelScale
            button.scaleY = panelScale
        }
        // The panel always takes the whole space it is offered; the card is centered inside it
        // during layout.
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Walks a view tree, resizing text and buttons. LoginAgreement and OrangeField are handled on
     * their own and their children are not visited.
     */
    private fun fitControls(view: View, scale: Float) {
        if (view is LoginAgreement) {
            view.translationY = -5f / panelScale
            (view.parent as? ViewGroup)?.clipChildren = false
            return
        }
        if (view is OrangeField) {
            view.fitScale(scale, footer != null)
            return
        }
        if (view is TextView) {
            val sourceSize = originalTextSizes.getOrPut(view) { view.textSize }
            // Minimum of 13sp converted to pixels and divided by scale, so with scale 1 it is
            // exactly 13sp.
            val minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics) / scale
            view.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                if (scaleToFit) maxOf(sourceSize, minSize) else sourceSize,
            )
            if (view is Button && scaleToFit) {
                val minTouch = if (footer == null && (scale < .7f || resources.configuration.fontScale > 1.2f))
                    (OrangeUi.dp(context, 48) / scale).toInt()
                else OrangeUi.dp(context, 48)
                // Height is at least the touch minimum and at least one line of text plus vertical
                // padding, rounded up.
                view.minimumHeight = maxOf(minTouch, Math.ceil(view.paint.fontSpacing.toDouble()).toInt() + view.paddingTop + view.paddingBottom)
                // A fixed positive height would override minimumHeight, so it is switched to wrap
                // content.
                if (view.layoutParams.height > 0) view.layoutParams.height = LayoutParams.WRAP_CONTENT
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) fitControls(view.getChildAt(i), scale)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Uses the scaled width, because the card's pivot is at its top-left: 2400px wide with a
        // 1052px card at 1.088 gives a left edge of 627.
        val cardLeft = paddingLeft + ((width - paddingLeft - paddingRight - card.measuredWidth * panelScale) / 2f).toInt()
        val cardTop = paddingTop + ((height - paddingTop - paddingBottom - untrimmedCardHeight * panelScale) / 2f).toInt()
        card.layout(cardLeft, cardTop, cardLeft + card.measuredWidth, cardTop + card.measuredHeight)
        if (externalClose || closeOnRightEdge) closeButton?.let { button ->
            val size = (button.measuredWidth * panelScale).toInt()
            val closeRightCenterInset = if (closeOnRightEdge) {
                OrangeUi.dp(context, 12) * panelScale + size / 2f
            } else {
                0f
            }
            // For an external button the left edge meets the card's right edge; on the right edge
            // its center sits 12 scaled dp inside the card. Either way it is clamped to stay
            // inside the right padding.
            val closeLeft = (cardLeft + card.measuredWidth * panelScale - closeRightCenterInset)
                .toInt()
                .coerceAtMost(width - paddingRight - size)
            val closeTop = if (closeOnRightEdge) {
                cardTop + (OrangeUi.dp(context, 16) * panelScale).toInt()
            } else {
                (cardTop - size / 2).coerceAtLeast(paddingTop)
            }
            button.layout(closeLeft, closeTop, closeLeft + button.measuredWidth, closeTop + button.measuredHeight)
        }
        // Keep a focused text field visible after the layout changed, e.g. when the keyboard opens.
        if (changed) scroll.post {
            val field = scroll.findFocus()
            if (isAttachedToWindow && field?.onCheckIsTextEditor() == true) {
                // Adds 8dp above and below the field so it is not flush against the visible edge,
                // scrolling immediately rather than animating.
                field.requestRectangleOnScreen(
                    Rect(0, -OrangeUi.dp(context, 8), field.width, field.height + OrangeUi.dp(context, 8)),
                    true,
                )
            }
        }
    }
}
