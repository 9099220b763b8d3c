/*
 * Contract for an account backend covering registration, password login, session restore and
 * game-token lookup.
 */
package com.talrivan.sdk.auth

import com.talrivan.sdk.api.LoginResult

internal interface AuthBackend {
    val supportsRestore: Boolean get() = true

    fun register(account: String, password: String)
    fun login(account: String, password: String): Session
    fun restore(token: String): Session
    /**
     * By default, only the saved token is used.
     */
    fun restore(saved: SavedSession): Session = restore(saved.token)
    fun gameToken(session: Session): LoginResult
}
