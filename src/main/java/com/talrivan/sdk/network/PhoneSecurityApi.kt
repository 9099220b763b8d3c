/*
 * Wraps the phone and password-reset endpoints on top of ApiClient.request. Each JSON entity
 * becomes a typed result, and any malformed field goes through invalid(). Server lifetimes in
 * seconds become absolute SystemClock.elapsedRealtime deadlines, so callers compare them against
 * the same monotonic clock. sendCode also records a resend cooldown in a shared map, which
 * remainingSeconds later reads and prunes.
 */
package com.talrivan.sdk.network

import android.os.SystemClock
import com.talrivan.sdk.api.SdkError
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class PhoneSecurityApi(private val client: ApiClient) {
    fun info(token: String): PhoneSecurityInfo =
        security(client.request("/v1/user/security", sessionToken = token, method = "GET"))

    fun sendCode(phone: String, purpose: PhonePurpose, token: String?): PhoneChallenge {
        val entity = client.request(
            "/v1/phone/challenges",
            JSONObject().put("phone", phone).put("purpose", purpose.name),
            token
        )
        val challengeId = entity.text("challengeId")
        val expiresAt = entity.seconds("expiresInSeconds", 86_400)
        val retryAfter = entity.seconds("retryAfterSeconds", 3600)
        // Deadlines are kept in milliseconds: a retryAfterSeconds of 60 gives a cooldown ending at
        // now + 60000.
        val now = SystemClock.elapsedRealtime()
        // The key includes the client, so the same phone and purpose get separate cooldowns per
        // ApiClient. Every PhoneSecurityApi built on that client shares them, and a later sendCode
        // overwrites the earlier deadline.
        cooldowns[Triple(client, phone, purpose)] = now + retryAfter * 1_000L
        return PhoneChallenge(challengeId, now + expiresAt * 1_000L)
    }

    fun bind(phone: String, challengeId: String, code: String, token: String): PhoneSecurityInfo =
        security(client.request("/v1/user/phone/bind", proof(phone, challengeId, code), token)).also {
            // A successful response that still reports no bound phone is treated as a malformed
            // response, not as a result to return.
            if (!it.phoneBound) invalid()
        }

    fun verifyReset(phone: String, challengeId: String, code: String): PasswordResetTicket {
        val entity = client.request(
            "/v1/auth/password/reset/verify",
            proof(phone, challengeId, code)
        )
        return PasswordResetTicket(
            entity.text("resetTicket"),
            SystemClock.elapsedRealtime() + entity.seconds("expiresInSeconds", 86_400) * 1_000L
        )
    }

    /**
     * The server must answer with a literal boolean true for updated and anything else throws, so
     * the method only ever returns true.
     */
    fun reset(ticket: String, password: String): Boolean {
        client.request(
            "/v1/auth/password/reset",
            JSONObject().put("resetTicket", ticket).put("newPassword", password)
        ).opt("updated").let { if (it != true) invalid() }
        return true
    }

    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms left still
     * gives 1.
     */
    fun remainingSeconds(phone: String, purpose: PhonePurpose): Int {
        val key = Triple(client, phone, purpose)
        val deadline = cooldowns[key] ?: return 0
        val remaining = deadline - SystemClock.elapsedRealtime()
        // The two-argument remove deletes only if the stored deadline is unchanged, so a cooldown
        // that sendCode sets meanwhile is kept.
        if (remaining <= 0) { cooldowns.remove(key, deadline); return 0 }
        return ((remaining + 999) / 1_000).toInt()
    }
    private fun proof(phone: String, challenge: String, code: String) =
        JSONObject().put("phone", phone).put("challengeId", challenge).put("code", code)

    /**
     * Missing, non-string and blank values all fail.
     */
    private fun JSONObject.text(name: String): String =
        (opt(name) as? String)?.takeIf { it.isNotBlank() } ?: invalid()

    // Only integral JSON values are accepted, within 1..maximum seconds.
    private fun JSONObject.seconds(name: String, maximum: Int): Int =
        (opt(name)?.takeIf { it is Int || it is Long } as? Number)?.toLong()?.takeIf { it in 1..maximum }?.toInt()
            ?: invalid()

    /**
     * Both fields are required: phoneBound must be a JSON boolean and maskedPhone a string, even
     * when empty.
     */
    private fun security(entity: JSONObject) = PhoneSecurityInfo(
        entity.opt("phoneBound") as? Boolean ?: invalid(),
        (entity.opt("maskedPhone") as? String) ?: invalid()
    ).also {
        // A bound phone needs a mask of three digits, four asterisks and four digits, while an
        // unbound one must come with an empty mask.
        if (it.phoneBound && !Regex("1[3-9][0-9]\\*{4}[0-9]{4}").matches(it.maskedPhone) ||
            !it.phoneBound && it.maskedPhone.isNotEmpty()) invalid()
    }

    private fun invalid(): Nothing =
        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "服务响应格式无效"))

    companion object {
        private val cooldowns = ConcurrentHashMap<Triple<ApiClient, String, PhonePurpose>, Long>()
        // Accepts eleven digits starting with 1 whose second digit is 3 to 9; isCodeValid accepts
        // 4 to 6 digits.
        fun isPhoneValid(phone: String) = Regex("1[3-9][0-9]{9}").matches(phone)
        fun isCodeValid(code: String) = Regex("[0-9]{4,6}").matches(code)
    }
}
