/*
 * Implements the backend over the HTTP API using only account and password. Registration and login
 * share one endpoint and are told apart by a type code. A full restore re-checks a saved token
 * against the user-info endpoint and requires the same openId. Token-only restore and a separate
 * game-token fetch are not offered and always throw. Both login and full restore return Sessions
 * with a zero expiry and a zero timestamp in LoginResult.
 */
package com.talrivan.sdk.auth

import com.talrivan.sdk.api.LoginResult
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.network.ApiClient
import com.talrivan.sdk.network.ApiException

import org.json.JSONObject

internal class PasswordAuthMethod(private val api: ApiClient) : AuthBackend {
    override fun register(account: String, password: String) {
        // Type 2 marks registration, and the response body is ignored.
        api.request("/api/opensdk/oauth/login", credentials(account, password, 2))
    }

    override fun login(account: String, password: String): Session {
        val data = api.request("/api/opensdk/oauth/login", credentials(account, password, 1))
        // A missing or JSON-null gameToken becomes an empty string, but a present blank or
        // non-string value throws through loginText.
        val gameToken = if (data.has("gameToken") && !data.isNull("gameToken")) {
            data.loginText("gameToken")
        } else {
            ""
        }

        return Session(
            loginResult = LoginResult(
                UserInfo(data.loginText("openId"), account),
                gameToken,
                0L
            ),
            sessionToken = data.loginText("accessToken"),
            sessionExpiresAtMillis = 0
        )
    }

    /**
     * Accepts only a non-blank string; a number, null or blank text becomes INVALID_RESPONSE.
     */
    private fun JSONObject.loginText(field: String): String =
        (opt(field) as? String)?.takeIf { value -> value.isNotBlank() }
            ?: throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "登录响应格式无效"))

    override fun restore(token: String): Session = unavailable()

    override fun restore(saved: SavedSession): Session {
        // All three fields are needed, because the response is matched against openId and the
        // account name is reused as is.
        if (saved.token.isBlank() || saved.openId.isBlank() || saved.account.isBlank()) throw ApiException(SdkError(SdkError.Code.SESSION_EXPIRED, "请重新登录"))
        val data = api.request(
            "/api/opensdk/oauth/getUserInfo",
            JSONObject().put("accessToken", saved.token),
            saved.token
        )
        val openId = (data.opt("openId") as? String)?.takeIf { it.isNotBlank() }
            ?: throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "用户信息响应缺少openId"))
        // A valid token for a different openId is treated as an expired session rather than a bad
        // response.
        if (openId != saved.openId) throw ApiException(SdkError(SdkError.Code.SESSION_EXPIRED, "登录账号不匹配，请重新登录"))
        val gameToken = (data.opt("gameToken") as? String)?.takeIf { it.isNotBlank() }
            ?: throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "用户信息响应缺少gameToken"))
        // safeMobile falls back to empty and hasPassword to null when they are absent or of
        // another type.
        return Session(
            loginResult = LoginResult(
                UserInfo(
                    openId,
                    saved.account,
                    data.opt("safeMobile") as? String ?: "",
                    data.opt("hasPassword") as? Boolean
                ),
                gameToken,
                0L
            ),
            sessionToken = saved.token,
            sessionExpiresAtMillis = 0
        )
    }

    override fun gameToken(session: Session): LoginResult = unavailable()

    private fun credentials(account: String, password: String, type: Int) = JSONObject()
        .put("loginName", account)
        .put("pwd", password)
        .put("type", type)

    /**
     * Returns Nothing, so it can serve as an expression body for any return type.
     */
    private fun unavailable(): Nothing = throw ApiException(
        SdkError(SdkError.Code.SERVICE_UNAVAILABLE, "请使用账号密码重新登录")
    )
}
