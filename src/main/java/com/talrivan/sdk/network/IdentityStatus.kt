/*
 * Outcomes of an identity check. IdentityApi.parse produces every state here except ERROR.
 */
package com.talrivan.sdk.network

internal enum class IdentityStatus {
    UNVERIFIED,
    PENDING,
    VERIFIED,
    REJECTED,
    ERROR
}
