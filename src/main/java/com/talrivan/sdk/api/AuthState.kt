/*
 * Authentication states, from uninitialized through real-name checks to signed in.
 */
package com.talrivan.sdk.api

enum class AuthState { UNINITIALIZED, SIGNED_OUT, RESTORING, AUTHENTICATING, REAL_NAME_CHECKING, REAL_NAME_REQUIRED, SIGNED_IN }
