/*
 * Value for one login entry; every field except account defaults to empty or false.
 */
package com.talrivan.sdk.auth

internal data class LoginRecord(
    val account: String,
    val phone: String = "",
    val phoneLogin: Boolean = false,
    val password: String = ""
)
