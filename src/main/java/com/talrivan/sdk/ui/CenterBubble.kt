/*
 * Shows a short message in a rounded dark label centred over an activity's window and removes it
 * after two seconds. show moves itself to the main thread, removes any previous bubble through
 * clear, and adds a new full-screen, non-clickable layer to the decor view above its existing
 * children. The single current reference and the shared dismiss Runnable link the steps: clear
 * cancels the pending timeout and detaches the layer, and a detach listener forgets the layer if
 * something else removes it.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.min

/** 屏幕中央的短暂提示，2 秒后消失；新提示会替换旧提示。 */
internal object CenterBubble {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one bubble layer and is read and written only on the main looper.
     */
    private var current: View? = null
    private val dismiss = Runnable { clear() }

    fun show(host: Activity, message: String) {
        // A call from another thread posts itself again, so all view and current changes happen on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { show(host, message) }
            return
        }
        if (host.isFinishing || host.isDestroyed || message.isBlank()) return
        clear()
        val decor = host.window.decorView as? ViewGroup ?: return
        val layer = FrameLayout(host)
        layer.isClickable = false
        layer.isFocusable = false
        val label = TextView(host).apply {
            tag = "lx-center-bubble"
            text = message
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(OrangeUi.dp(host, 20), OrangeUi.dp(host, 12), OrangeUi.dp(host, 20), OrangeUi.dp(host, 12))
            // Caps the width at 360dp and at the decor width minus 48dp, with a floor of 120dp;
            // for example, a 300dp-wide decor gives min(360, 252) = 252dp, and an unmeasured decor
            // of width 0 gives 120dp.
            maxWidth = min(OrangeUi.dp(host, 360), (decor.width - OrangeUi.dp(host, 48)).coerceAtLeast(OrangeUi.dp(host, 120)))
            background = GradientDrawable().apply {
                setColor(0xDD202020.toInt())
                cornerRadius = OrangeUi.dp(host, 10).toFloat()
            }
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            isClickable = false
            isFocusable = false
        }
        layer.addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        layer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                // clear sets current to null before removing the layer, so only an outside removal
                // of the live bubble reaches this branch and cancels its timer.
                if (current == v) {
                    current = null
                    handler.removeCallbacks(dismiss)
                }
            }
        })
        current = layer
        // The layer's elevation is one above the highest child z, so it draws over elevated
        // siblings; an empty decor gives 1.
        val highest = (0 until decor.childCount).maxOfOrNull { decor.getChildAt(it).z }
        layer.elevation = (highest ?: 0f) + 1f
        decor.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // clear removes this same Runnable, so a replaced bubble's timer can never remove its
        // successor.
        handler.postDelayed(dismiss, 2_000L)
    }

    private fun clear() {
        handler.removeCallbacks(dismiss)
        val old = current
        current = null
        (old?.parent as? ViewGroup)?.removeView(old)
    }
}
