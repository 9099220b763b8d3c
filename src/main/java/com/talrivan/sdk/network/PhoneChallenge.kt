/*
 * Pairs a phone challenge id with its expiresAt value, stored as a Long.
 */
package com.talrivan.sdk.network

internal data class PhoneChallenge(val id: String, val expiresAt: Long)
