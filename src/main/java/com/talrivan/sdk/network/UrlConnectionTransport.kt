/*
 * Sends one HTTP request through HttpURLConnection and returns its status, body and headers. It
 * applies timeouts, never follows redirects and accepts only https, or http when allowHttp is set.
 * Each live connection is kept in a concurrent map under its request id, so cancel, called from
 * another thread, can disconnect a call that is still running. execute removes its own entry when
 * it finishes.
 */
package com.talrivan.sdk.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

internal class UrlConnectionTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
    private val allowHttp: Boolean = false,
    private val logger: HttpLogger? = null
) : HttpTransport {
    private val active = ConcurrentHashMap<String, HttpURLConnection>()

    override fun execute(request: HttpRequest): HttpResponse {
        val url = URL(request.url)
        // This check runs before the try block, so a rejected scheme throws
        // IllegalArgumentException without opening a connection or calling the logger.
        require(url.protocol == "https" || (allowHttp && url.protocol == "http"))
        val connection = url.openConnection() as HttpURLConnection
        // If a request id is already in use, the new connection replaces the old entry.
        active[request.requestId] = connection
        val started = System.nanoTime()
        logger?.request(request)
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = false
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                val bytes = body.toByteArray(Charsets.UTF_8)
                // The fixed length is the UTF-8 byte count, not the character count, so multi-byte
                // text is framed correctly.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // errorStream can be null, for example when there is no body; the ?. and orEmpty then
            // give an empty string.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val responseBody = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Response bodies are capped at 1 MiB
                    if (output.size() + read > 1_048_576) throw IOException("Response exceeds size limit")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }.orEmpty()
            // The status line is stored under a null key, so it is dropped here.
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapKeys { it.key!! }
            val response = HttpResponse(status, responseBody, headers)
            logger?.response(request.requestId, response, (System.nanoTime() - started) / 1_000_000)
            return response
        } catch (exception: Exception) {
            logger?.failure(request.requestId, exception, (System.nanoTime() - started) / 1_000_000)
            throw exception
        } finally {
            // The two-argument remove evicts the entry only if it still maps to this connection,
            // so a newer call that reused the id keeps its entry.
            active.remove(request.requestId, connection)
            connection.disconnect()
        }
    }

    override fun cancel(requestId: String) {
        // Unknown or finished ids are a no-op.
        active.remove(requestId)?.disconnect()
    }
}
