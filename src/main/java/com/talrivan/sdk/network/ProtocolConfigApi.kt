/*
 * Asks a remote configuration service whether a protocol check applies, posting a sub-package id
 * taken from HostIds or from the supplied config JSON. load turns every failure into false,
 * including malformed JSON, transport errors and non-numeric ids. Only an explicit CheckProtocol
 * value of "0" yields true.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.HostIds
import java.util.UUID
import org.json.JSONObject

internal class ProtocolConfigApi(
    private val transport: HttpTransport,
    private val deviceId: String = ""
) {
    fun load(configJson: String?): Boolean { return try {
        if (configJson.isNullOrBlank()) return false
        val config = JSONObject(configJson)
        // The HostIds value wins when it is numeric. Otherwise the config's subPackageId is
        // trimmed, and a blank one falls back to "-1". A non-numeric config value such as "abc"
        // fails require, and load returns false.
        val subPackageId = (HostIds.subPackageId()?.takeIf { it.toLongOrNull() != null }
            ?: value(config, "subPackageId")?.toString()?.trim().orEmpty().ifBlank { "-1" })
                .also { require(it.toLongOrNull() != null) }
        val response = transport.execute(
            HttpRequest(
                UUID.randomUUID().toString(),
                method = "POST",
                url = System.getProperty("lx.sdk.configUrl", CONFIG_URL),
                headers = mapOf(
                    "adapter-token" to ADAPTER_TOKEN,
                    "deviceId" to deviceId,
                    "Content-Type" to "application/json"
                ),
                body = JSONObject()
                    .put("AgentId", "0")
                    .put("GroupId", "0")
                    .put("SubPackageId", subPackageId)
                    .toString()
            )
        )
        if (response.status !in 200..299) return false
        val entity = JSONObject(response.body)
        // IsSuccess must be the boolean true, so a string "true" is rejected.
        if (value(entity, "IsSuccess") != true) return false
        val data = value(entity, "Data") as? JSONObject ?: return false
        // toString lets both a numeric 0 and the string "0" match.
        value(data, "CheckProtocol")?.toString() == "0"
    } catch (e: Exception) {
        false
    } }

    // Case-insensitive key lookup; JSON null counts as missing.
    private fun value(json: JSONObject, name: String): Any? = json.keys().asSequence()
        .firstOrNull { it.equals(name, ignoreCase = true) }
        ?.let { json.opt(it).takeIf { value -> value != null && value != JSONObject.NULL } }

    private companion object {
        const val CONFIG_URL =
            "https://api.launcher.example/api/gamelauncherconfig/defaultConfigs"
        const val ADAPTER_TOKEN = "ADAPTER_TOKEN_PLACEHOLDER"
    }
}
