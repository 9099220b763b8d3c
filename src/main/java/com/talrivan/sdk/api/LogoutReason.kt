/*
 * Reasons a session ended: the user asked, or the session expired.
 */
package com.talrivan.sdk.api

enum class LogoutReason { USER_REQUEST, SESSION_EXPIRED }
