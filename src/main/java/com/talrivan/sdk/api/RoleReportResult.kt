/*
 * Role report outcome: a request id and whether it came from mock or remote.
 */
package com.talrivan.sdk.api

data class RoleReportResult(
    val requestId: String,
    val source: Source
) {
    enum class Source {
        MOCK,
        REMOTE
    }
}
