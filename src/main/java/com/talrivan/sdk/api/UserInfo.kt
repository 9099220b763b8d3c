/*
 * User id and account, plus an optional mobile and password flag.
 */
package com.talrivan.sdk.api

/**
 * A hasPassword of null leaves the flag unset, which is distinct from true or false.
 */
data class UserInfo @JvmOverloads constructor(
    val userId: String,
    val account: String,
    val safeMobile: String = "",
    val hasPassword: Boolean? = null,
) {
    // Two-argument copy that keeps safeMobile and hasPassword.
    fun copy(userId: String = this.userId, account: String = this.account): UserInfo =
        UserInfo(userId, account, safeMobile, hasPassword)
}
