/*
 * Receives login success, cancellation and failure events, and logout events with a reason.
 */
package com.talrivan.sdk.api

interface SdkListener {
    fun onLoginSuccess(result: LoginResult)
    fun onLoginCancelled()
    fun onLoginFailure(error: SdkError)
    fun onLogout(reason: LogoutReason)
}
