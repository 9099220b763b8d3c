/*
 * Names the two flows a phone check can serve: binding a phone or resetting a password.
 */
package com.talrivan.sdk.network

internal enum class PhonePurpose { BIND_PHONE, RESET_PASSWORD }
