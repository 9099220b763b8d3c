/*
 * Shows a draggable float ball with a two-button action menu on the current activity. It does this
 * only while show() has allowed it and the user is logged in. update() is the single entry point:
 * it builds a full-screen FrameLayout on the activity's decor view, and moving to another activity
 * tears down the old one first. A drag clamps the ball inside the layer's padding and system
 * insets. On release the ball snaps to the nearer side edge and its height is stored as a
 * fraction. position() reapplies that state after every layout or inset change and also places the
 * open menu.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.View

import com.talrivan.sdk.R
import com.talrivan.sdk.SdkRuntime

import kotlin.math.abs

/** 登录完成后附着到当前 Activity 的轻量悬浮球控制器。 */
internal class FloatBallController(private val runtime: SdkRuntime) {
    /**
     * Set only by show() and hide() and false at start, so nothing is attached until show() is
     * called.
     */
    private var allowed = false
    private var loggedIn = false
    /**
     * Kept after detach() so that show() can reattach to the same activity with the last loggedIn
     * value.
     */
    private var host: Activity? = null
    private var overlayHost: ViewGroup? = null
    private var overlay: ViewGroup? = null
    private var container: ViewGroup? = null
    private var ball: View? = null
    private var actionMenu: View? = null
    private var right = false
    /**
     * 0 puts the ball at the top of its allowed range and 1 at the bottom; used only after the
     * first drag.
     */
    private var verticalFraction = 1f
    /**
     * Stays true until the first drag, and while true position() places the ball 45 dp above its
     * lowest spot.
     */
    private var atDefaultPosition = true
    /**
     * Held in a field so detach() can remove this exact listener instance.
     */
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> position() }

    fun update(activity: Activity?, loggedIn: Boolean) {
        this.loggedIn = loggedIn
        // Identity check: a different activity, or null, removes the overlay from the old decor
        // view before anything else.
        if (host !== activity) {
            detach()
            host = activity
        }
        if (!allowed || !loggedIn || activity == null) {
            detach()
            return
        }
        // Already attached, so repeated update() calls build the overlay only once per activity.
        if (ball != null) {
            return
        }
        // When the decor view is not a ViewGroup nothing is attached and all view fields stay
        // null.
        val decor = activity.window.decorView as? ViewGroup ?: return
        val layer = FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            // Repositions after inset changes; the container check skips the posted work if the
            // layer was detached or replaced meanwhile.
            setOnApplyWindowInsetsListener { view, insets ->
                view.post { if (container === view) position() }
                insets
            }
        }
        decor.addView(layer, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        val size = OrangeUi.dp(activity, 48)
        val floatBall = ImageView(activity).apply {
            contentDescription = "打开悬浮菜单"
            setImageResource(R.drawable.lx_ui_float_ball)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // container and overlay point to the same layer: detach() removes the children from
        // container, then removes overlay from the decor view.
        ball = floatBall
        container = layer
        overlayHost = decor
        overlay = layer
        layer.addView(floatBall, FrameLayout.LayoutParams(size, size))
        val menu = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        // The menu closes before the account screen opens for this activity.
        menu.addView(actionButton(activity, "个人中心", R.drawable.lx_ui_float_account) {
            closeActionMenu()
            runtime.showAccount(activity, null)
        }.also {
            (it.layoutParams as LinearLayout.LayoutParams).bottomMargin = OrangeUi.dp(activity, 8)
        })
        // hide() clears allowed, so later update() calls keep the ball away until show() runs.
        menu.addView(actionButton(activity, "隐藏悬浮标", R.drawable.lx_ui_float_hide) {
            hide()
        })
        actionMenu = menu
        layer.addView(menu, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // Any relayout of the layer, such as after rotation, snaps the ball back to its saved edge
        // and fraction.
        layer.addOnLayoutChangeListener(layoutListener)
        floatBall.setOnClickListener {
            if (menu.visibility == View.VISIBLE) closeActionMenu() else openActionMenu()
        }

        // The drag state lives in the listener's closure, so each attached ball has its own.
        var downX = 0f
        var downY = 0f
        var startX = 0f
        var startY = 0f
        var dragging = false
        val slop = ViewConfiguration.get(activity).scaledTouchSlop
        floatBall.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = view.x
                    startY = view.y
                    dragging = false
                    // Stops parents from taking the gesture over while the finger is down on the
                    // ball.
                    layer.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // The touch slop tells a tap from a drag: with slop 8, a 5 px move stays a tap
                    // and a 9 px move starts a drag and closes the menu.
                    if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                        dragging = true
                        closeActionMenu()
                    }
                    if (dragging) {
                        // The new place is the start position plus the raw finger delta, clamped
                        // to the safe area on both axes.
                        view.x = (startX + dx).coerceIn(minX(), maxX())
                        view.y = (startY + dy).coerceIn(minY(), maxY())
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    layer.requestDisallowInterceptTouchEvent(false)
                    if (dragging) {
                        // The side is chosen by the ball's centre. Example: layer width 1080, ball
                        // width 144 at x 400 gives centre 472, below 540, so the ball goes to the
                        // left edge.
                        right = view.x + view.width / 2f >= layer.width / 2f
                        // Example: minY 100, maxY 1900, y 1000 gives fraction 0.5. The divisor of
                        // at least 1 avoids dividing by zero when the range collapses.
                        verticalFraction = ((view.y - minY()) / (maxY() - minY()).coerceAtLeast(1f)).coerceIn(0f, 1f)
                        atDefaultPosition = false
                        position()
                    }
                    // Only an UP that was never a drag counts as a tap; CANCEL never clicks.
                    // performClick runs the listener that toggles the menu.
                    if (!dragging && event.actionMasked == MotionEvent.ACTION_UP) {
                        view.performClick()
                    }
                }
            }
            // Every event is consumed, so clicks reach the ball only through the performClick call
            // above.
            true
        }
        // 等浮层完成布局后再定位。
        layer.post { if (container === layer) position() }
    }

    /**
     * Re-runs update() with the remembered host and login state so the ball can reappear at once.
     */
    fun show() {
        allowed = true
        update(host, loggedIn)
    }

    fun hide() {
        allowed = false
        detach()
    }

    /**
     * The left and top limits are padding plus the system window inset; with no container they are
     * 0.
     */
    private fun minX() = ((container?.paddingLeft ?: 0) + (container?.rootWindowInsets?.systemWindowInsetLeft ?: 0)).toFloat()

    private fun minY() = ((container?.paddingTop ?: 0) + (container?.rootWindowInsets?.systemWindowInsetTop ?: 0)).toFloat()

    /**
     * Coerced to at least minX so that coerceIn never gets an empty range when the layer is
     * narrower than the ball.
     */
    private fun maxX(): Float {
        val layer = container ?: return 0f
        val safeRight = layer.width - layer.paddingRight - (layer.rootWindowInsets?.systemWindowInsetRight ?: 0)
        return (safeRight - (ball?.width ?: 0)).toFloat().coerceAtLeast(minX())
    }

    private fun maxY(): Float {
        val layer = container ?: return 0f
        val safeBottom = layer.height - layer.paddingBottom - (layer.rootWindowInsets?.systemWindowInsetBottom ?: 0)
        return (safeBottom - (ball?.height ?: 0)).toFloat().coerceAtLeast(minY())
    }

    /**
     * Same right-edge limit as maxX, measured for the menu's width instead of the ball's.
     */
    private fun maxMenuX(menu: View): Float {
        val layer = container ?: return 0f
        val safeRight = layer.width - layer.paddingRight - (layer.rootWindowInsets?.systemWindowInsetRight ?: 0)
        return (safeRight - menu.width).toFloat().coerceAtLeast(minX())
    }

    /** 将悬浮球贴到左/右边缘，并把展开的菜单限制在安全区内。 */
    private fun position() {
        // Does nothing when detached.
        val floatBall = ball ?: return
        floatBall.x = if (right) maxX() else minX()
        // Example: maxY 1900, minY 100 and a 45 dp offset of 135 px gives y 1765; if the offset is
        // larger than the range, the ball sits at minY.
        floatBall.y = if (atDefaultPosition) {
            val pad = OrangeUi.dp(floatBall.context, 45)
            (maxY() - pad).coerceAtLeast(minY())
        } else minY() + (maxY() - minY()) * verticalFraction
        // Menu placement runs only while the menu is shown.
        val menu = actionMenu?.takeIf { it.visibility == View.VISIBLE } ?: return
        val context = floatBall.context
        val gap = OrangeUi.dp(context, 6)
        val margin = OrangeUi.dp(context, 8)
        // Keeps an 8 dp margin from both side limits; each bound is coerced so that the minimum
        // never goes past the maximum.
        val minMenuX = (minX() + margin).coerceAtMost(maxMenuX(menu))
        val maxMenuX = (maxMenuX(menu) - margin).coerceAtLeast(minMenuX)
        // On the right edge the menu's right side lines up with the ball's right side; on the
        // left, the left sides line up.
        menu.x = if (right) floatBall.x + floatBall.width - menu.width else floatBall.x
        menu.x = menu.x.coerceIn(minMenuX, maxMenuX)
        // The lowest spot a menu may reach is the bottom of the ball at its lowest position. The
        // menu goes below the ball with a gap if it fits there, otherwise above it.
        val menuBottomLimit = maxY() + floatBall.height
        val below = floatBall.y + floatBall.height + gap
        menu.y = if (below + menu.height <= menuBottomLimit) below
        else floatBall.y - menu.height - gap
        // The final clamp keeps the menu inside the vertical safe area even when neither side
        // fits.
        menu.y = menu.y.coerceIn(minY(), (menuBottomLimit - menu.height).coerceAtLeast(minY()))
    }

    /**
     * Each button is sized to its drawable's intrinsic size, with no background and no padding.
     */
    private fun actionButton(activity: Activity, description: String, image: Int, action: () -> Unit): ImageButton {
        return ImageButton(activity).apply {
            contentDescription = description
            background = null
            setPadding(0, 0, 0, 0)
            setImageResource(image)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams = LinearLayout.LayoutParams(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
            )
            setOnClickListener { action() }
        }
    }

    /**
     * Made visible but transparent, then positioned in a posted step once its size is measured,
     * then faded in over 160 ms.
     */
    private fun openActionMenu() {
        val menu = actionMenu ?: return
        menu.visibility = View.VISIBLE
        menu.alpha = 0f
        menu.post {
            position()
            menu.animate().alpha(1f).setDuration(160).start()
        }
    }

    /**
     * Cancels a running fade-in so it cannot act on the hidden menu.
     */
    private fun closeActionMenu() {
        val menu = actionMenu ?: return
        menu.animate().cancel()
        menu.visibility = View.GONE
    }

    /**
     * Does nothing when already detached, since every reference is then null. host is kept so a
     * later show() can reattach.
     */
    private fun detach() {
        container?.removeOnLayoutChangeListener(layoutListener)
        actionMenu?.let { container?.removeView(it) }
        ball?.let { container?.removeView(it) }
        overlay?.let { overlayHost?.removeView(it) }
        ball = null
        actionMenu = null
        container = null
        overlay = null
        overlayHost = null
    }
}
