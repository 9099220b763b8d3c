/*
 * Formats HTTP requests, responses and failures into log lines passed to output. It masks
 * credentials in headers and secret fields in JSON bodies.
 */
package com.talrivan.sdk.network

internal class HttpLogger(
    private val enabled: () -> Boolean = { true },
    private val output: (String) -> Unit
) {
    fun request(request: HttpRequest) = emit(request.requestId) {
        "--> ${request.method} ${request.url}\nRequest headers: ${headers(request.headers)}" +
            "\nRequest body: ${body(request.body)}"
    }

    fun response(id: String, response: HttpResponse, elapsedMs: Long) = emit(id) {
        "<-- HTTP ${response.status} ${elapsedMs}ms\nResponse headers: " +
            "${headers(response.headers)}\nResponse body: ${body(response.body)}"
    }

    fun failure(id: String, error: Exception, elapsedMs: Long) = emit(id) {
        "<-- FAILED ${error.javaClass.simpleName} ${elapsedMs}ms"
    }

    private fun emit(id: String, message: () -> String) {
        // Exceptions from enabled, formatting or output are swallowed, so logging never breaks a
        // request. The return inside leaves emit, and the message is built only when logging is
        // enabled.
        runCatching {
            if (!enabled()) return
            // Long messages are split into 1,000-character chunks: 2,500 characters print as parts
            // [1], [2] and [3] under the same id.
            message().chunked(1_000).forEachIndexed { index, chunk ->
                output("[$id][${index + 1}] $chunk")
            }
        }
    }

    // Credentials in the Authorization header are masked.
    private fun headers(values: Map<String, *>) =
        values.entries.joinToString(prefix = "{", postfix = "}") {
            if (it.key.equals("Authorization", ignoreCase = true)) "${it.key}=***"
            else "${it.key}=${it.value}"
        }

    // Passwords, tokens, ID numbers and signatures in the bodies are masked the same way.
    private fun body(raw: String?) = raw.orEmpty().ifEmpty { "(empty)" }.replace(SECRET_FIELD, "\"$1\":\"***\"")

    private companion object {
        // Matches a quoted key with its whole string value, escaped quotes included; $1 keeps the
        // key name in the masked output.
        val SECRET_FIELD = Regex(
            "\"(pwd|password|newPassword|accessToken|gameToken|token|resetTicket|idCard|sign)\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\""
        )
    }
}
