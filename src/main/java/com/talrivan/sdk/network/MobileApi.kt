/*
 * Wraps the phone endpoints of ApiClient: binding lookup, sending SMS codes, SMS login, password
 * change, and binding or unbinding a phone. Each method posts a JSON body and checks the reply
 * strictly. When an expected field has the wrong type, it throws ApiException with
 * INVALID_RESPONSE through invalid(). Calls that take a token also pass it as the request's third
 * argument.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.LoginResult
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.auth.Session
import org.json.JSONException
import org.json.JSONObject

internal class MobileApi(private val client: ApiClient) {
    fun isBound(account: String): Boolean = bindingInfo(account).bound

    fun bindingInfo(account: String): PhoneBindingInfo {
        val data = client.request(
            "/api/opensdk/mobile/checkBindPhone",
            JSONObject().put("loginName", account)
        )
        // bound must be a JSON boolean. safeMobile is read only when bound is true, and a missing
        // value becomes empty text.
        val bound = data.opt("bound") as? Boolean ?: invalid()
        val safeMobile = if (bound) data.opt("safeMobile") as? String ?: "" else ""
        return PhoneBindingInfo(
            bound = bound,
            safeMobile = safeMobile
        )
    }

    fun sendCode(phone: String, account: String, purpose: Int?, token: String?): Boolean {
        val body = JSONObject().put("cellphone", phone)
        // Optional keys are added only when a value is present, so a blank account, a null purpose
        // or a null token leaves that key out.
        if (account.isNotBlank()) body.put("loginName", account)
        if (purpose != null) body.put("appType", purpose)
        if (token != null) body.put("accessToken", token)
        val value = client.request("/api/opensdk/mobile/sendCode", body, token).opt("isNew")
        // isNew must be the integer 0 or 1. A missing value or the text "1" throws.
        if (value != 0 && value != 1) invalid()
        return value == 1
    }

    fun login(phone: String, code: String): Session {
        val data = client.request(
            "/api/opensdk/mobile/smsLogin",
            JSONObject().put("cellphone", phone).put("veryCode", code)
        )
        return Session(
            LoginResult(
                UserInfo(
                    userId = data.requireText("openId"),
                    account = data.requireText("loginName")
                ),
                token = if (data.has("gameToken") && !data.isNull("gameToken")) {
                    data.requireText("gameToken")
                } else "",
                expiresAtMillis = 0
            ),
            sessionToken = data.requireText("accessToken"),
            sessionExpiresAtMillis = 0,
            phoneRegistration = data.opt("newType") == 1 || data.opt("newType") == "1"
        )
    }

    /**
     * This rejects values that are absent, not a string, or blank. For example, a numeric openId
     * such as 123 fails.
     */
    private fun JSONObject.requireText(key: String): String =
        (opt(key) as? String)?.takeIf { it.isNotBlank() } ?: invalid()

    @Throws(JSONException::class)
    fun reset(account: String, code: String, password: String): Boolean {
        client.request(
            "/api/opensdk/mobile/editPassword",
            JSONObject()
                .put("loginName", account)
                .put("veryCode", code)
                .put("password", password)
        )
        // The reply is not inspected, so true follows any request that returns without throwing.
        return true
    }

    fun bind(phone: String, code: String, token: String): Boolean {
        val data = client.request(
            "/api/opensdk/mobile/bindTel",
            JSONObject()
                .put("tel", phone)
                .put("verifyCode", code)
                .put("accessToken", token),
            token
        )
        // success must be the boolean true. A false value, a missing key, or the text "true" all
        // throw BUSINESS_ERROR.
        if (data.opt("success") != true) {
            throw ApiException(SdkError(SdkError.Code.BUSINESS_ERROR, "绑定未成功，请重试"))
        }
        return true
    }

    fun unbind(phone: String, code: String, token: String): Boolean {
        val data = client.request(
            "/api/opensdk/mobile/untieTel",
            JSONObject()
                .put("tel", phone)
                .put("verifyCode", code)
                .put("accessToken", token),
            token
        )
        // This uses the same success check as bind, with the unbind message.
        if (data.opt("success") != true) {
            throw ApiException(SdkError(SdkError.Code.BUSINESS_ERROR, "解绑未成功，请重试"))
        }
        return true
    }

    private fun invalid(): Nothing =
        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "手机接口响应格式无效"))
}
