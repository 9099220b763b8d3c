/*
 * Holds whether an account has a phone bound and its masked number, which is empty when unbound.
 */
package com.talrivan.sdk.network

data class PhoneSecurityInfo(val phoneBound: Boolean, val maskedPhone: String)
