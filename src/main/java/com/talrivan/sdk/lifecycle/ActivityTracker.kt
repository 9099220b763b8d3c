/*
 * Tracks which activity currently hosts the SDK and gives each host a stable id. attach marks an
 * activity as host and remembers its class, so that any later instance of that class takes over as
 * host when it resumes. current() yields the host only while it is also the resumed activity and
 * still alive. onHostChanged reports that activity, or null, as it changes, and onHostDestroyed
 * reports finishing or destroyed hosts with their id. Ids sit in a weak map and are saved to and
 * restored from instance state, so a recreated activity keeps its id.
 */
package com.talrivan.sdk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.UUID
import java.util.WeakHashMap

internal class ActivityTracker(
    private val application: Application,
    private val onHostDestroyed: (Activity, String) -> Unit = { _, _ -> },
    private val onHostChanged: (Activity?) -> Unit
) : Application.ActivityLifecycleCallbacks {
    private var host = WeakReference<Activity>(null)
    private var resumed = WeakReference<Activity>(null)
    // Weak keys let ids vanish with their activities; hostId creates an id lazily on first
    // request.
    private val hostIds = WeakHashMap<Activity, String>()
    private val hostClasses = LinkedHashSet<Class<out Activity>>()

    init { application.registerActivityLifecycleCallbacks(this) }

    fun hostId(activity: Activity) =
        hostIds.getOrPut(activity) { UUID.randomUUID().toString() }

    // Activities recreated for a configuration change are skipped, so only a host that is really
    // going away matches its id.
    fun finishingHost(id: String): Activity? = hostIds.entries
        .firstOrNull {
            it.value == id && it.key.isFinishing && !it.key.isChangingConfigurations
        }?.key

    fun attach(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        host = WeakReference(activity)
        hostClasses += activity.javaClass
        if (activity.hasWindowFocus()) resumed = WeakReference(activity)
        if (resumed.get() === activity || activity.hasWindowFocus()) onHostChanged(activity)
    }

    fun isResumed(activity: Activity) = resumed.get() === activity

    fun current(): Activity? = host.get()?.takeIf {
        resumed.get() === it && !it.isFinishing && !it.isDestroyed
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        if (activity.javaClass in hostClasses) host = WeakReference(activity)
        onHostChanged(current())
    }
    override fun onActivityPaused(activity: Activity) {
        if (activity.isFinishing && activity.javaClass in hostClasses) {
            // One activity can be reported here, again on stop and again on destroy, so receivers
            // may see repeated calls for the same id.
            onHostDestroyed(activity, hostId(activity))
        }
        if (resumed.get() === activity) {
            resumed.clear(); onHostChanged(null)
        }
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (activity.javaClass in hostClasses) onHostDestroyed(activity, hostId(activity))
        if (host.get() === activity) { host.clear(); onHostChanged(null) }
        if (resumed.get() === activity) resumed.clear()
    }
    override fun onActivityCreated(activity: Activity, state: Bundle?) {
        // This runs before resume, so a recreated host reuses the id saved below instead of
        // getting a fresh UUID.
        state?.getString("lx-host-id")?.let { hostIds[activity] = it }
    }
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) {
        if (activity.isFinishing && activity.javaClass in hostClasses) {
            onHostDestroyed(activity, hostId(activity))
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {
        if (activity.javaClass in hostClasses) {
            state.putString("lx-host-id", hostId(activity))
        }
    }
    fun dispose() {
        application.unregisterActivityLifecycleCallbacks(this)
        host.clear(); resumed.clear(); hostClasses.clear(); hostIds.clear()
        onHostChanged(null)
    }

}
