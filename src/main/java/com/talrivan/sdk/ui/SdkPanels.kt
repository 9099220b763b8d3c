/*
 * Keeps every open panel in one list and sends each activity lifecycle event to the panels whose
 * host is that activity. show() adds a panel unless the host already has one of the same kind or
 * is going away, and the panel's close callback removes it again. On save-instance-state, the
 * state of each owned panel and any restored states not yet used go into one list in the bundle.
 * onActivityCreated copies that list into pending, and the first onResume rebuilds the panels
 * through the restore function. The constructor registers the callbacks, so dispose() is the only
 * way to unregister them.
 */
package com.talrivan.sdk.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.WeakHashMap

/**
 * Owns SDK panels above the host Activity. Multiple panels can be open at once; each panel
 * remembers its host Activity so its lifecycle follows that Activity.
 *
 * State persistence: the panel server is registered as an [Application.ActivityLifecycleCallbacks]
 * on the application, and it writes the state of every panel owned by a host Activity to that
 * Activity's saved-instance bundle (under [Companion.STATE_KEY]). The same bundle comes back in
 * [Application.ActivityLifecycleCallbacks.onActivityCreated], and
 * [Application.ActivityLifecycleCallbacks.onActivityResumed] restores the panels from it.
 */
internal class SdkPanels(
    private val application: Application,
    private val restore: (Activity, Bundle) -> SdkPanel?,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Panels currently shown on any host; an entry leaves through the onClosed callback set in
     * show(), or in bulk through dispose().
     */
    private val panels = mutableListOf<SdkPanel>()
    /**
     * Restored panel states keyed by their host Activity. Held until that activity's `onResume`
     * fires, when the panels are shown again. Weak so a bundle never outlives its activity.
     */
    private val pending = WeakHashMap<Activity, MutableList<Bundle>>()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * If a panel of the same [SdkPanel.kind] is already open on the same host, leave it alone.
     */
    fun show(panel: SdkPanel, state: Bundle? = null) {
        // Host is matched by reference and kind by equality, so two panels of the same kind on two
        // different activities can both be open.
        if (panels.any { it.host === panel.host && it.kind == panel.kind }) return
        if (panel.host.isFinishing || panel.host.isDestroyed) return
        panels.add(panel)
        // The close callback is set before show() runs, so a panel that closes itself during show
        // is still taken off the list.
        panel.setOnClosed { panels.remove(panel) }
        try {
            panel.show(state)
        } catch (e: RuntimeException) {
            // Don't keep a panel that failed to show registered; the failure still propagates.
            panel.finish()
            throw e
        }
    }

    /**
     * filter returns a new list, so a panel that removes itself from panels during one of the
     * calls below does not disturb the loop that calls it.
     */
    private fun owned(activity: Activity) = panels.filter { it.host === activity }

    override fun onActivityCreated(activity: Activity, state: Bundle?) {
        // Pull our bundles out of the saved-instance state and stash them for onResume.
        val saved = state?.getParcelableArrayList<Bundle>(STATE_KEY) ?: return
        // Replaces any earlier pending list stored for the same activity object.
        pending[activity] = saved
    }

    override fun onActivityStarted(activity: Activity) {
        owned(activity).forEach { it.start() }
    }

    override fun onActivityResumed(activity: Activity) {
        // A finishing activity skips the restore, but its pending entry stays until
        // onActivityDestroyed removes it.
        if (activity.isFinishing || activity.isDestroyed) return
        // Restore on the first onResume after recreation; `pending` is empty once the bundles
        // are consumed, so later resumes go straight to the resume fanout.
        pending.remove(activity)?.forEach { blob ->
            restore(activity, blob)?.let { show(it, blob) }
        }
        // This runs after the restore step, so panels rebuilt from bundles also receive resume()
        // on this pass.
        owned(activity).forEach { it.resume() }
    }

    override fun onActivityPaused(activity: Activity) = owned(activity).forEach { it.pause() }

    override fun onActivityStopped(activity: Activity) = owned(activity).forEach { it.stop() }

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {
        // Capture every panel we own for this activity — live ones freeze their own state, and
        // restored-but-not-yet-resumed ones replay theirs so a config change between the restore
        // and the first onResume doesn't drop the panel.
        val blobs = owned(activity).map { it.saveState() }.toMutableList()
        // States not yet used are added after the live ones, so a second recreation still carries
        // them forward.
        pending[activity]?.let { blobs.addAll(it) }
        // When nothing is saved the key is left out, and onActivityCreated then returns early.
        if (blobs.isNotEmpty()) {
            state.putParcelableArrayList(STATE_KEY, ArrayList(blobs))
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        pending.remove(activity)
        owned(activity).forEach { it.finish() }
    }

    fun dispose() {
        application.unregisterActivityLifecycleCallbacks(this)
        // A copy is iterated because each finish may remove its panel from panels.
        panels.toList().forEach { it.finish() }
        pending.clear()
    }

    private companion object {
        const val STATE_KEY = "com.talrivan.sdk.panels"
    }
}
