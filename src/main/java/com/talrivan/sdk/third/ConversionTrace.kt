/*
 * Formats one log line per mark and hands it to output. Each line holds the event, the stage,
 * timing from a clock sampled once at construction and again per mark, and an optional code,
 * request id and error class.
 */
package com.talrivan.sdk.third

internal class ConversionTrace(
    private val clock: () -> Long,
    private val output: (String) -> Unit,
) {
    private val startedAt = clock()
    fun mark(
        event: String, stage: String, code: Int? = null, requestId: String? = null, error: Throwable? = null,
    ) {
        val now = clock()
        val line = buildString {
            append("event=${safe(event)} stage=${safe(stage)} attempt=$startedAt")
            // With startedAt 1000 and now 1250, elapsed_ms is 250.
            append(" uptime_ms=$now elapsed_ms=${now - startedAt}")
            code?.let { append(" code=$it") }
            requestId?.let { append(" request_id=${safe(it)}") }
            error?.let { append(" error=${safe(it.javaClass.simpleName)}") }
        }
        output(line)
    }

    /**
     * Keeps the first 128 characters and maps anything outside letters, digits, '_', '-' and '.'
     * to '_', so "send ok!" becomes "send_ok_".
     */
    private fun safe(value: String): String =
        value.take(128).map { character ->
            if (character in 'a'..'z' || character in 'A'..'Z' || character in '0'..'9' ||
                character == '_' || character == '-' || character == '.'
            ) character
            else '_'
        }.joinToString("")
}
