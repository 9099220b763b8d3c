/*
 * Sends role events (creation, entering the game, level-up) to the behaviour log endpoint. The
 * server only acknowledges the report, so the result carries the request id of that call.
 */
package com.talrivan.sdk.role

import com.talrivan.sdk.api.RoleEvent
import com.talrivan.sdk.api.RoleInfo
import com.talrivan.sdk.api.RoleReportResult
import com.talrivan.sdk.network.ApiClient
import org.json.JSONObject

/**
 * sessionId, deviceId and appVersion are fixed for one runtime and go into every report.
 */
internal class RoleReporter(
    private val api: ApiClient,
    private val sessionId: String,
    private val deviceId: String,
    private val appVersion: String,
) {
    /**
     * Runs on the worker and throws ApiException when the server does not acknowledge the report.
     */
    fun report(event: RoleEvent, info: RoleInfo, sessionToken: String): RoleReportResult {
        val body = JSONObject()
            .put("event", event.name)
            .put("roleId", info.roleId)
            .put("roleName", info.roleName)
            .put("serverId", info.serverId)
            .put("serverName", info.serverName)
            .put("level", info.level)
            .put("sessionId", sessionId)
            .put("deviceId", deviceId)
            .put("appVersion", appVersion)
        return RoleReportResult(
            api.requestAcknowledgement(PATH, body, sessionToken),
            RoleReportResult.Source.REMOTE,
        )
    }

    private companion object {
        const val PATH = "/api/opensdk/behavior/reportLog"
    }
}
