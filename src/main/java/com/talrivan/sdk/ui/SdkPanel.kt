/*
 * Base of the SDK's full-screen pages. A panel is not an Activity: it is a themed Context over its
 * host Activity and draws into a layer added on top of the host's decor view. SdkPanels drives it
 * with the host's lifecycle through show/start/resume/pause/stop/saveState/finish, and the panel
 * passes those on to the Activity-like hooks its subclasses override. The layer holds focus, so
 * a Back key that no child consumes reaches onBackPressed.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.R

/**
 * The base context is the host Activity, so dialogs get its window token and startActivity goes
 * through the Activity. Each lifecycle call is idempotent, and nothing runs once the panel is
 * finishing.
 */
internal abstract class SdkPanel(
    val host: Activity,
    val kind: String,
) : ContextThemeWrapper(host, R.style.LxSdkTheme) {
    /**
     * Full-size layer in the host's decor view; null before show() and after finish().
     */
    private var layer: FrameLayout? = null
    private var onClosed: (() -> Unit)? = null
    private var created = false
    private var started = false
    private var resumed = false

    /** True from the start of finish(), before onDestroy runs. */
    var isFinishing = false
        private set

    /** True once onDestroy has run. */
    var isDestroyed = false
        private set

    /** Mirrors the host, so a recreation does not count as the user closing the panel. */
    val isChangingConfigurations: Boolean get() = host.isChangingConfigurations

    open fun onCreate(state: Bundle?) = Unit
    open fun onStart() = Unit
    open fun onResume() = Unit
    open fun onPause() = Unit
    open fun onStop() = Unit
    open fun onSaveInstanceState(outState: Bundle) = Unit
    open fun onDestroy() = Unit

    /** By default Back closes the panel. */
    open fun onBackPressed() = finish()

    /** Runs once, after the panel has been destroyed and its layer removed. */
    fun setOnClosed(action: () -> Unit) {
        onClosed = action
    }

    /**
     * Adds the layer to the host and creates the panel. A host that is already resumed also gets
     * onStart and onResume here, because its own callbacks have passed already.
     */
    fun show(state: Bundle?) {
        if (created || isFinishing) return
        created = true
        val view = object : FrameLayout(this) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                super.dispatchKeyEvent(event) || handleBack(event)
        }.apply {
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
        }
        layer = view
        (host.window.decorView as ViewGroup).addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        claimFocus()
        onCreate(state)
        if (host.hasWindowFocus() || LXGameSDK.runtime?.tracker?.isResumed(host) == true) resume()
    }

    fun start() {
        if (!created || isFinishing || started) return
        started = true
        onStart()
    }

    /** Starts the panel first if needed, as a restored panel is only ever resumed. */
    fun resume() {
        start()
        if (!started || isFinishing || resumed) return
        resumed = true
        onResume()
        claimFocus()
    }

    fun pause() {
        if (!resumed) return
        resumed = false
        onPause()
    }

    fun stop() {
        pause()
        if (!started) return
        started = false
        onStop()
    }

    /** The "kind" key lets the restore function rebuild the right panel. */
    fun saveState(): Bundle = Bundle().also {
        onSaveInstanceState(it)
        it.putString("kind", kind)
    }

    /**
     * Pauses, stops and destroys the panel, removes its layer and runs the close action. A second
     * call does nothing.
     */
    fun finish() {
        if (isFinishing) return
        isFinishing = true
        try {
            stop()
            if (created) onDestroy()
        } finally {
            isDestroyed = true
            layer?.let { (it.parent as? ViewGroup)?.removeView(it) }
            layer = null
            onClosed?.also { onClosed = null }?.invoke()
        }
    }

    /** Replaces the panel's content with [view] at full size. Ignored once the panel is gone. */
    fun setContentView(view: View) {
        val target = layer ?: return
        target.removeAllViews()
        target.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        claimFocus()
    }

    /**
     * Pulls focus back into the layer when it has none, e.g. after the focused view was replaced,
     * so key events keep arriving here rather than at the host's own views.
     */
    private fun claimFocus() {
        layer?.takeIf { !it.hasFocus() }?.requestFocus()
    }

    /** Acts on the key-up of an uncancelled Back, like an Activity does. */
    private fun handleBack(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled && !isFinishing) onBackPressed()
        return true
    }
}
