/*
 * Queries and submits real-name verification through ApiClient, and maps each reply through the
 * shared parse into an IdentityInfo. Both calls send the access token in the JSON body and also
 * pass it as the request's third argument.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.SdkError
import org.json.JSONObject

internal class IdentityApi(private val client: ApiClient) {
    fun query(accessToken: String, openId: String): IdentityInfo = parse(
        client.request(
            "/api/opensdk/realName/oauth/query",
            JSONObject().put("accessToken", accessToken).put("openId", openId),
            accessToken
        )
    )

    fun submit(
        accessToken: String,
        openId: String,
        name: String,
        idNumber: String
    ): IdentityInfo {
        // These checks run on the raw input, and the name is trimmed only when it is sent, so " Li
        // " passes and is posted as "Li".
        if (!isNameValid(name) || !isIdNumberValid(idNumber)) {
            throw ApiException(
                SdkError(SdkError.Code.INVALID_ARGUMENT, "输入信息有误，请检查后重试")
            )
        }
        return parse(
            client.request(
                "/api/opensdk/realName/oauth",
                JSONObject()
                    .put("accessToken", accessToken)
                    .put("openId", openId)
                    .put("trueName", name.trim())
                    .put("idCard", idNumber),
                accessToken
            )
        )
    }

    private fun parse(data: JSONObject): IdentityInfo {
        // The code may arrive as an Int or a Long. A missing code or a non-integer one, such as
        // the text "1", throws INVALID_RESPONSE.
        val code = data.opt("code") as? Int ?: data.opt("code") as? Long ?: invalid()
        val message = (data.opt("msg") as? String)?.trim()?.takeIf { it.isNotEmpty() }
        // Code 0 maps to UNVERIFIED, 1 to VERIFIED and 2 to PENDING, and any other number, such as
        // 3, maps to REJECTED. A blank or missing msg falls back to the default text.
        return when (code.toLong()) {
            0L -> IdentityInfo(
                IdentityStatus.UNVERIFIED,
                message ?: "尚未完成实名认证，请填写姓名和身份证"
            )
            1L -> IdentityInfo(IdentityStatus.VERIFIED)
            2L -> IdentityInfo(IdentityStatus.PENDING)
            else -> IdentityInfo(IdentityStatus.REJECTED, message ?: "认证失败，请重新填写姓名和身份证")
        }
    }

    private fun invalid(): Nothing =
        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "服务响应格式无效"))

    companion object {
        fun isNameValid(value: String): Boolean =
            value.trim().length in 1..50 && value.none { it.isISOControl() }

        // The value must be exactly 18 characters: 17 digits followed by a digit or an uppercase
        // X, so a lowercase x fails.
        fun isIdNumberValid(value: String): Boolean =
            Regex("[0-9]{17}[0-9X]").matches(value)
    }
}
