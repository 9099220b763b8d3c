/*
 * Login or restore result: the game-facing LoginResult plus the backend session token and its
 * expiry.
 */
package com.talrivan.sdk.auth

import com.talrivan.sdk.api.LoginResult

internal class Session(
    val loginResult: LoginResult,
    val sessionToken: String,
    val sessionExpiresAtMillis: Long,
    val phoneRegistration: Boolean = false
)
