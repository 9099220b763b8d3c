/*
 * Persisted session data; account, password and openId are optional and default to empty.
 */
package com.talrivan.sdk.auth

internal class SavedSession(
    val token: String,
    val expiresAtMillis: Long,
    val account: String = "",
    val password: String = "",
    val openId: String = ""
) {
    val hasPasswordCredentials: Boolean get() = account.isNotBlank() && password.isNotBlank()
}
