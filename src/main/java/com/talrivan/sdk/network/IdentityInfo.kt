/*
 * Result of a real-name check: a status plus a message that is empty by default.
 */
package com.talrivan.sdk.network

internal data class IdentityInfo(
    val status: IdentityStatus,
    val message: String = ""
)
