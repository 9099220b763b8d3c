/*
 * Checks how ResponseParser turns an HTTP status and a JSON envelope into either the entity object
 * or an ApiException carrying an SdkError, and how ApiClient treats a reply without an entity
 * depending on the path. errorOf expects the parse to throw and hands back its error.
 * clientAnswering builds an ApiClient whose transport answers every request with status 200 and
 * one fixed body, so only the requested path differs between calls.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseParserTest {
    /**
     * The AssertionError thrown inside the try is not an ApiException, so a reply the parser
     * accepts fails the test instead of being caught here.
     */
    private fun errorOf(status: Int, body: String): SdkError =
        try {
            ResponseParser.parse(HttpResponse(status, body))
            throw AssertionError("accepted $status $body")
        } catch (e: ApiException) {
            e.error
        }

    /** An ApiClient whose every request gets this one reply. */
    private fun clientAnswering(body: String) = ApiClient(
        SdkConfig.Builder().setAppId(1001).build(),
        object : HttpTransport {
            override fun execute(request: HttpRequest) = HttpResponse(200, body)
            override fun cancel(requestId: String) = Unit
        },
        "com.example.host",
    )

    @Test
    fun theEnvelopeMapsStatusAndCodesToErrors() {
        val entity = """{"code":0,"msg":"","entity":{"openId":"u1"}}"""
        assertEquals("u1", ResponseParser.parse(HttpResponse(200, entity)).getString("openId"))
        // The body is a valid success envelope, yet 401 still maps to SESSION_EXPIRED and 503 to
        // HTTP_ERROR, so the status is judged before the body.
        assertEquals(SdkError.Code.SESSION_EXPIRED, errorOf(401, entity).code)
        assertEquals(SdkError.Code.HTTP_ERROR, errorOf(503, entity).code)
        assertEquals(SdkError.Code.SESSION_EXPIRED, errorOf(200, """{"code":2008,"msg":"登录已失效"}""").code)

        val refused = errorOf(200, """{"code":2012,"msg":"该手机号已绑定其他账号"}""")
        assertEquals(SdkError.Code.BUSINESS_ERROR, refused.code)
        assertEquals("该手机号已绑定其他账号", refused.message)
        // The server's msg is empty here, yet the error still carries a message, so the parser
        // supplies its own text for code 2005.
        val wrongPassword = errorOf(200, """{"code":2005,"msg":""}""")
        assertEquals(SdkError.Code.BUSINESS_ERROR, wrongPassword.code)
        assertEquals("账号或密码错误", wrongPassword.message)

        // Code 0 alone is not enough: success false with an empty entity is refused as
        // INVALID_RESPONSE.
        assertEquals(SdkError.Code.INVALID_RESPONSE,
            errorOf(200, """{"code":0,"success":false,"entity":{}}""").code)

        // Only editPassword may answer without an entity.
        val bare = """{"code":0,"msg":""}"""
        // The same bare envelope gives an empty object (length 0) for editPassword but throws for
        // checkBindPhone.
        assertEquals(0, clientAnswering(bare).request("/api/opensdk/mobile/editPassword").length())
        val missing = try {
            clientAnswering(bare).request("/api/opensdk/mobile/checkBindPhone"); null
        } catch (e: ApiException) {
            e.error.code
        }
        assertEquals(SdkError.Code.INVALID_RESPONSE, missing)
    }
}
