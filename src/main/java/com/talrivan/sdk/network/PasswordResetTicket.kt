/*
 * Pairs a reset ticket value with its expiry time, stored as a Long.
 */
package com.talrivan.sdk.network

internal data class PasswordResetTicket(val value: String, val expiresAt: Long)
