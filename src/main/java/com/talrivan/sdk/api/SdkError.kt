/*
 * Error returned to callers: a category code, a readable message and an optional request id.
 */
package com.talrivan.sdk.api

class SdkError @JvmOverloads constructor(
    val code: Code,
    val message: String,
    val requestId: String? = null,
) {
    /**
     * The categories cover setup, arguments, session, network, storage, service and payment
     * failures.
     */
    enum class Code { NOT_INITIALIZED, INVALID_ARGUMENT, CONFIG_CONFLICT, UNSUPPORTED_PROCESS, INVALID_ACTIVITY, NOT_LOGGED_IN, SESSION_EXPIRED, SESSION_CHANGED, CANCELLED, NETWORK_ERROR, TIMEOUT, HTTP_ERROR, INVALID_RESPONSE, BUSINESS_ERROR, STORAGE_ERROR, SERVICE_UNAVAILABLE, PAYMENT_UNAVAILABLE, PAYMENT_FAILED, PAYMENT_PENDING, PAYMENT_IN_PROGRESS }
}
