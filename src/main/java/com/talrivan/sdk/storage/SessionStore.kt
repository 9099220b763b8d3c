/*
 * Persistence contract for the signed-in session and the last-login record. The two live in
 * separate slots, so clearing the session keeps the record that prefills the login form.
 */
package com.talrivan.sdk.storage

import com.talrivan.sdk.auth.LoginRecord
import com.talrivan.sdk.auth.SavedSession

/**
 * Every call runs on the session-store worker. Implementations may throw; callers treat a failed
 * load as "nothing saved" and report failed writes themselves.
 */
internal interface SessionStore {
    /** The saved session, or null when none is stored. */
    fun load(): SavedSession?

    fun save(value: SavedSession)

    fun clear()

    /** The last-login record, or null when none is stored. */
    fun loadLogin(): LoginRecord?

    fun saveLogin(record: LoginRecord)

    fun clearLogin()
}
