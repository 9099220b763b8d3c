/*
 * Request description passed to HttpTransport and logged by HttpLogger.
 */
package com.talrivan.sdk.network

internal class HttpRequest(
    val requestId: String, val method: String, val url: String,
    val headers: Map<String, String> = emptyMap(), val body: String? = null
)
