/*
 * Contract for running an HttpRequest synchronously, where execute may throw IOException, and for
 * cancelling a request by its id.
 */
package com.talrivan.sdk.network

import java.io.IOException

internal interface HttpTransport {
    @Throws(IOException::class)
    fun execute(request: HttpRequest): HttpResponse
    fun cancel(requestId: String)
}
