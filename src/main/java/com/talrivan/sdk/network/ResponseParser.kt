/*
 * Checks the server's response envelope and either returns its entity object or throws an
 * ApiException carrying an SdkError. Both entry points check the HTTP status first and then parse
 * the body. parse reads an integral code and maps nonzero codes to session-expired or business
 * errors, while parseSuccess only checks a boolean success flag. Any other parsing failure becomes
 * INVALID_RESPONSE.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.SdkError
import org.json.JSONObject

internal object ResponseParser {
    fun parse(response: HttpResponse, allowEmptyEntity: Boolean = false): JSONObject {
        validateHttpStatus(response)
        return try {
            val root = JSONObject(response.body)
            // The code must be an integral JSON number, so a string "0" or 0.0 is rejected as
            // invalid.
            val code = root.opt("code")?.takeIf { it is Int || it is Long } as? Number ?: invalid()
            when (code.toLong()) {
                0L -> Unit
                2008L -> throw ApiException(
                    SdkError(
                        SdkError.Code.SESSION_EXPIRED,
                        root.opt("msg").let { it as? String }?.trim().takeUnless { it.isNullOrEmpty() }
                            ?: "登录已失效，请重新登录"
                    )
                )
                else -> throw ApiException(
                    SdkError(
                        SdkError.Code.BUSINESS_ERROR,
                        root.opt("msg").let { it as? String }?.trim().takeUnless { it.isNullOrEmpty() }
                            ?: when (code.toLong()) {
                                1001L -> "请求参数有误"
                                1002L -> "接入签名校验失败，请检查测试配置"
                                1003L -> "服务暂时不可用，请稍后重试"
                                1004L -> "未查询到订单记录"
                                2002L -> "账号不存在，请先注册"
                                2003L -> "账号已注册，请直接登录"
                                2005L -> "账号或密码错误"
                                2008L -> "登录已失效，请重新登录"
                                else -> "服务拒绝了本次操作（" + code.toLong() + "）"
                            }
                    )
                )
            }
            // Even with code 0, an explicit false success or status flag rejects the response.
            if (root.opt("success") == false || root.opt("status") == false) invalid()
            // With allowEmptyEntity, an absent or null entity yields an empty object instead of
            // failing, but a non-object entity still fails.
            if (allowEmptyEntity && (!root.has("entity") || root.isNull("entity"))) return JSONObject()
            root.opt("entity") as? JSONObject ?: invalid()
        } catch (e: ApiException) {
            // Rethrown so that business and session errors are not rewritten as INVALID_RESPONSE
            // by the generic catch below.
            throw e
        } catch (e: Exception) {
            invalid()
        }
    }

    fun parseSuccess(response: HttpResponse) {
        validateHttpStatus(response)
        val success = try {
            JSONObject(response.body).opt("success")
        } catch (e: Exception) {
            invalid()
        }
        // Only a JSON boolean counts, so a missing flag or a string value is a malformed response.
        when (success) {
            true -> Unit
            false -> throw ApiException(SdkError(SdkError.Code.BUSINESS_ERROR, "服务未确认角色上报"))
            else -> invalid()
        }
    }

    private fun validateHttpStatus(response: HttpResponse) {
        // 401 is checked before the range test so that it maps to session expiry rather than to a
        // generic HTTP error.
        if (response.status == 401) {
            throw ApiException(SdkError(SdkError.Code.SESSION_EXPIRED, "登录已失效"))
        }
        if (response.status !in 200..299) {
            throw ApiException(
                SdkError(
                    SdkError.Code.HTTP_ERROR,
                    "HTTP 请求失败（" + response.status + "）"
                )
            )
        }
    }

    private fun invalid(): Nothing =
        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "服务响应格式无效"))
}
