/*
 * Holds one transport reply: status code, raw body text, and multi-valued headers, which default
 * to none.
 */
package com.talrivan.sdk.network

internal class HttpResponse(
    val status: Int,
    val body: String,
    val headers: Map<String, List<String>> = emptyMap()
)
