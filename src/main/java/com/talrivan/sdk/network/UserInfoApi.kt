/*
 * Fetches the profile for a session token and rejects it unless it belongs to the currently
 * signed-in user. Missing fields fall back to values the caller supplies.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.UserInfo
import org.json.JSONObject

internal class UserInfoApi(
    private val api: ApiClient
) {
    fun load(
        sessionToken: String,
        currentUserId: String,
        currentAccount: String
    ): UserInfo {
        val data = api.request(
            "/api/opensdk/oauth/getUserInfo",
            JSONObject().put("accessToken", sessionToken),
            sessionToken
        )
        // A missing, non-string or blank openId is treated as an invalid response.
        val userId = (data.opt("openId") as? String)
            ?.takeIf { it.isNotBlank() }
            ?: throw ApiException(
                SdkError(SdkError.Code.INVALID_RESPONSE, "用户信息响应格式无效")
            )
        // A mismatch throws instead of returning data for another account.
        if (userId != currentUserId) {
            throw ApiException(
                SdkError(SdkError.Code.INVALID_RESPONSE, "用户信息与当前登录账号不匹配")
            )
        }
        // A blank account falls back to currentAccount, and safeMobile defaults to an empty
        // string. hasPassword stays null unless the JSON value is a boolean.
        return UserInfo(
            userId = userId,
            account = (data.opt("account") as? String)
                ?.takeIf { it.isNotBlank() }
                ?: currentAccount,
            safeMobile = data.opt("safeMobile") as? String ?: "",
            hasPassword = data.opt("hasPassword") as? Boolean
        )
    }
}
