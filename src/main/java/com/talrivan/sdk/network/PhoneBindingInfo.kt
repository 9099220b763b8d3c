/*
 * Carries a phone-bound flag together with the safeMobile string.
 */
package com.talrivan.sdk.network

internal data class PhoneBindingInfo(val bound: Boolean, val safeMobile: String)
