/*
 * Builds, signs and sends SDK API calls and hands the responses to ResponseParser. Every public
 * request method goes through executeRequest. It allows only listed paths with POST, copies the
 * body, and adds appId, a timestamp in seconds and a signature. For a subset of paths it also adds
 * host ids, taken from HostIds overrides or the host config JSON. Each request carries a fresh
 * UUID as X-Request-Id, which requestWithId and requestAcknowledgement hand back so callers can
 * match it up.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.HostIds
import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

/** 签名、设备信息和宿主标识等业务公参统一在这里装配。 */
internal class ApiClient(
    private val config: SdkConfig,
    private val transport: HttpTransport,
    private val packageName: String,
    hostConfigJson: String? = null,
    private val deviceId: String = ""
) {
    /**
     * Malformed JSON yields null, which makes every hostId lookup fall back to "-1".
     */
    private val hostConfig = runCatching { JSONObject(hostConfigJson ?: "{}") }.getOrNull()
    /**
     * An override wins over the config value; both strings and numbers are accepted, then trimmed.
     * Example: no override and config {"subPackageId": 12} give "12", while a blank or missing
     * value gives "-1".
     */
    private fun hostId(key: String, override: String?): String = ((override ?: hostConfig?.opt(key))
        as? String
        ?: (override ?: hostConfig?.opt(key)) as? Number)
        ?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "-1"

    fun getAppId(): String = config.appId.toString()

    fun request(
        path: String, body: JSONObject? = null,
        sessionToken: String? = null, method: String = "POST"
    ): JSONObject = requestWithId(path, body, sessionToken, method).entity

    fun requestWithId(
        path: String, body: JSONObject? = null,
        sessionToken: String? = null, method: String = "POST"
    ): ApiResponse {
        val (requestId, response) = executeRequest(path, body, sessionToken, method)
        // The second argument is true only for the editPassword path.
        return ApiResponse(
            requestId,
            ResponseParser.parse(response, path == "/api/opensdk/mobile/editPassword")
        )
    }

    fun requestAcknowledgement(
        path: String, body: JSONObject? = null,
        sessionToken: String? = null, method: String = "POST"
    ): String {
        val (requestId, response) = executeRequest(path, body, sessionToken, method)
        // The parsed body is not returned; only the request id is.
        ResponseParser.parseSuccess(response)
        return requestId
    }

    private fun executeRequest(
        path: String,
        body: JSONObject?,
        sessionToken: String?,
        method: String
    ): Pair<String, HttpResponse> {
        // Rejected calls throw before any signing or network work.
        if (path !in SUPPORTED_PATHS || method != "POST") {
            throw ApiException(
                SdkError(SdkError.Code.SERVICE_UNAVAILABLE, "该功能暂未接入服务")
            )
        }

        require(packageName.isNotBlank())
        val requestId = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis() / 1000
        // Re-parsing the body's text leaves the caller's object untouched; appId, ts and sign
        // overwrite any body keys with the same names.
        val entity = JSONObject(body?.toString() ?: "{}")
            .put("appId", getAppId())
            .put("ts", ts)
            .put("sign", sign(getAppId(), ts, config.appSecret))
        if (path in HOST_ID_PATHS) {
            val ids = HostIds.snapshot()
            // promoterId is filled from the subAgentId config key and override.
            entity.put("subPackageId", hostId("subPackageId", ids.subPackageId))
                .put("promoterId", hostId("subAgentId", ids.subAgentId))
        }
        val headers = linkedMapOf(
            "clientType" to "Android", "packageName" to packageName,
            "deviceId" to deviceId, "X-Request-Id" to requestId,
            "Content-Type" to "application/json;charset=UTF-8"
        )
        sessionToken?.let { headers["Authorization"] = "Bearer $it" }

        // A lx.sdk.baseUrl system property, when set, replaces SDK_BASE_URL as the prefix.
        val response = transport.execute(
            HttpRequest(requestId, method, System.getProperty("lx.sdk.baseUrl", SDK_BASE_URL) + path, headers, entity.toString())
        )
        return requestId to response
    }

    companion object {
        private val SUPPORTED_PATHS = setOf(
            "/api/opensdk/mobile/sendCode", "/api/opensdk/mobile/smsLogin",
            "/api/opensdk/mobile/editPassword", "/api/opensdk/mobile/bindTel",
            "/api/opensdk/mobile/untieTel", "/api/opensdk/mobile/checkBindPhone",
            "/api/opensdk/oauth/login", "/api/opensdk/oauth/getUserInfo",
            "/api/opensdk/realName/oauth", "/api/opensdk/realName/oauth/query",
            "/api/opensdk/behavior/reportLog", "/api/opensdk/payment/order/pay",
            "/api/opensdk/payment/order/innerQuery"
        )
        private val HOST_ID_PATHS = setOf(
            "/api/opensdk/mobile/smsLogin", "/api/opensdk/oauth/login",
            "/api/opensdk/behavior/reportLog", "/api/opensdk/payment/order/pay"
        )
        /**
         * Example: appId "7" and ts 42 hash the string "742" followed by the hashed key.
         */
        internal fun sign(appId: String, ts: Long, signKey: String): String =
            md5(appId + ts + md5(signKey))

        /**
         * Masking with 0xff keeps each byte positive, so every byte formats as two uppercase hex
         * digits, 32 in total.
         */
        private fun md5(value: String) = MessageDigest.getInstance("MD5")
            .digest(value.toByteArray())
            .joinToString("") { "%02X".format((it.toInt() and 0xff)) }
    }
}
