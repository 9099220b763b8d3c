/*
 * Keeps both host identifiers in one immutable snapshot inside an atomic reference. Readers
 * therefore always get a pair written by the same set call.
 */
package com.talrivan.sdk

import java.util.concurrent.atomic.AtomicReference

object HostIds {
    private val current = AtomicReference(Snapshot(null, null))

    fun set(subAgentId: String?, subPackageId: String?) {
        current.set(
            Snapshot(
                subAgentId = normalize(subAgentId),
                subPackageId = normalize(subPackageId)
            )
        )
    }

    fun snapshot(): Snapshot = current.get()

    fun subAgentId(): String? = snapshot().subAgentId

    fun subPackageId(): String? = snapshot().subPackageId

    /**
     * Blank input becomes null, e.g. "  " becomes null and " a1 " becomes "a1".
     */
    private fun normalize(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)

    data class Snapshot(
        val subAgentId: String?,
        val subPackageId: String?
    )
}
