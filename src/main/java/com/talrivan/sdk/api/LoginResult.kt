/*
 * Login outcome that bundles the user, a token and its expiry time in milliseconds.
 */
package com.talrivan.sdk.api

class LoginResult @JvmOverloads constructor(
    val userInfo: UserInfo,
    val token: String,
    val expiresAtMillis: Long
)
