package com.talrivan.sdk.network

import com.talrivan.sdk.api.PayRequest
import com.talrivan.sdk.api.SdkConfig
import com.talrivan.sdk.api.SdkError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * PaymentApi trusts an order reply only when it matches what the SDK asked for. The backend
 * stand-in always answers consistently, so here a transport answers with one field changed.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentApiTest {
    private var entity = JSONObject()
    private val api = PaymentApi(ApiClient(SdkConfig.Builder().setAppId(1001).setAppSecret("x").build(),
        object : HttpTransport {
            override fun execute(request: HttpRequest) =
                HttpResponse(200, JSONObject().put("code", 0).put("msg", "").put("entity", entity).toString())
            override fun cancel(requestId: String) = Unit
        }, "com.example.game"))
    private val request = PayRequest("g-1", "p-1", "月卡", "CNY", 1234, "r-1", "s-1", "extra")

    /** The reply innerQuery gives for order LX1 of user u-1, unpaid, as the stand-in writes it. */
    private fun orderReply() = JSONObject().put("appId", "1001").put("openId", "u-1").put("cpOrderId", "g-1")
        .put("orderId", "LX1").put("amount", "12.34").put("payType", 1).put("productName", "月卡")
        .put("extraInfo", "extra").put("status", 1)

    private fun refusal(call: () -> PaymentOrder): SdkError.Code? =
        runCatching(call).exceptionOrNull()?.let { (it as ApiException).error.code }

    @Test
    fun orderRepliesThatDisagreeWithTheOrderAreRefused() {
        entity = orderReply()
        assertEquals(PaymentOrder("LX1", "g-1", 1234, PaymentStatus.PENDING, payType = 1),
            api.query("token", "u-1", "g-1", request, "LX1", 1))
        val changes = listOf<JSONObject.() -> Unit>(
            { put("appId", "1002") }, { put("openId", "u-2") }, { put("cpOrderId", "g-2") },
            { put("orderId", "LX2") }, { put("orderId", " ") }, { put("amount", "12.345") },
            { put("amount", "12.35") }, { put("amount", "0") }, { put("amount", true) }, { put("payType", 2) },
            { put("productName", "季卡") }, { put("extraInfo", "other") }, { put("status", 5) }, { put("status", "2") },
        )
        changes.forEach { change ->
            entity = orderReply().apply(change)
            assertEquals(entity.toString(), SdkError.Code.INVALID_RESPONSE,
                refusal { api.query("token", "u-1", "g-1", request, "LX1", 1) })
        }
        // A created order needs the platform's order id.
        entity = JSONObject().put("data", "https://pay.example/h5").put("channelKey", "tengtren")
        assertEquals(SdkError.Code.INVALID_RESPONSE, refusal { api.create("token", "u-1", request, 1) })
    }
}
