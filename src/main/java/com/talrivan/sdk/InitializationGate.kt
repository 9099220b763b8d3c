/*
 * Holds actions while deferred and runs them otherwise. There is no locking, so callers must stay
 * on one thread.
 */
package com.talrivan.sdk

internal class InitializationGate {
    private var deferred = false
    private val pending = mutableListOf<() -> Unit>()

    fun setDeferred(value: Boolean) {
        deferred = value
        if (!value) {
            // The list is copied first so that a replayed action can submit again without changing
            // the list being iterated.
            val requests = pending.toList()
            pending.clear()
            requests.forEach { it() }
        }
    }

    fun submit(action: () -> Unit) {
        if (deferred) pending.add(action) else action()
    }
}
