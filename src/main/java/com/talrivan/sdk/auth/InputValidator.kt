/*
 * Pure checks on login and registration input that return false instead of throwing.
 */
package com.talrivan.sdk.auth

/** 账号 4-16 位字母数字，密码 4-16 位（按代码点计数） */
internal object InputValidator {
    fun isAccountValid(account: String): Boolean = account.matches(Regex("[A-Za-z0-9]{4,16}"))

    fun isPasswordValid(password: String): Boolean {
        // Counts code points, so a surrogate-pair emoji counts as one character.
        val count = password.codePointCount(0, password.length)
        return count in 4..16
    }

    fun isRegistrationValid(account: String, password: String, confirmation: String): Boolean =
        isAccountValid(account) && isPasswordValid(password) && password == confirmation
}
