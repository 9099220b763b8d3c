/*
 * A full-size track image sits under a centered 198 by 7 dp clipping strip that holds a 58 dp wide
 * fill image, and all sizes are scaled by sizeFactor. While the view is attached, a ValueAnimator
 * slides the fill across the strip and back. Detaching cancels the animator, so each attach starts
 * a new one from the left.
 */
package com.talrivan.sdk.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.talrivan.sdk.R

/**
 * Indeterminate capsule progress bar. A decoration band slides back and forth over a static
 * track, looping forever.
 */
@SuppressLint("ViewConstructor")
internal class StoneProgress(
    context: Context,
    private val sizeFactor: Float = 1f,
) : FrameLayout(context) {
    private val fill = ImageView(context).apply {
        setImageResource(R.drawable.lx_ui_progress_fill)
        scaleType = ImageView.ScaleType.FIT_XY
    }
    private var animation: ValueAnimator? = null

    init {
        val track = ImageView(context).apply {
            setImageResource(R.drawable.lx_ui_progress_track)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        addView(track, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val fillHost = FrameLayout(context).apply {
            clipChildren = true
            addView(fill, LayoutParams(sizedDp(58), ViewGroup.LayoutParams.MATCH_PARENT))
        }
        addView(fillHost, LayoutParams(sizedDp(198), sizedDp(7), Gravity.CENTER))
        contentDescription = "正在查询"
    }

    /**
     * Scales, then rounds to the nearest whole dp before converting; for example 7 with sizeFactor
     * 1.5 gives 10.5 + 0.5 = 11.
     */
    private fun sizedDp(value: Int) = OrangeUi.dp(context, (value * sizeFactor + 0.5f).toInt())

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The range is in dp and is multiplied by density on each frame; with a factor of 1 the
        // fill's left edge moves from 0 to 140, and 140 + 58 = 198 puts its right edge at the
        // strip's right edge.
        animation = ValueAnimator.ofFloat(0f, 140f * sizeFactor).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { fill.translationX = (it.animatedValue as Float) * resources.displayMetrics.density }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the update listener from writing to the fill after the view leaves the
        // window.
        animation?.cancel()
        animation = null
        super.onDetachedFromWindow()
    }
}
