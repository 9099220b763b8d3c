/*
 * Creates and checks payment orders through ApiClient. create validates a PayRequest, posts it
 * with the openId and pay type, and wraps the reply in a CREATED PaymentOrder. query fetches an
 * order by the game's order id and rejects any reply that disagrees with what the caller already
 * knows. Bad input raises INVALID_ARGUMENT, and an inconsistent reply raises INVALID_RESPONSE,
 * both as ApiException.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.PayRequest
import com.talrivan.sdk.api.SdkError
import java.math.BigDecimal
import org.json.JSONObject

internal class PaymentApi(private val client: ApiClient) {
    fun create(
        token: String,
        openId: String,
        request: PayRequest,
        payType: Int,
    ): PaymentOrder {
        // Only valid CNY requests with a non-blank openId and a pay type of 1 or 2 reach the
        // network.
        if (!request.isValid || request.currency != "CNY" ||
            openId.isBlank() || payType !in 1..2
        ) {
            throw ApiException(SdkError(SdkError.Code.INVALID_ARGUMENT, "支付参数有误"))
        }
        val data = client.request(
            "/api/opensdk/payment/order/pay",
            body(request).put("openId", openId).put("payType", payType),
            token,
        )
        return PaymentOrder(
            orderId = data.text("orderId"),
            gameOrderId = request.gameOrderId,
            amountMinor = request.amountMinor,
            status = PaymentStatus.CREATED,
            data = data.opt("data") as? String ?: "",
            channelKey = data.opt("channelKey") as? String ?: "",
            channelSubKey = if (data.has("channelSubKey")) {
                data.opt("channelSubKey") as? String ?: ""
            } else null,
            referer = data.opt("referer") as? String,
        )
    }

    fun query(
        token: String,
        openId: String,
        gameOrderId: String,
        expected: PayRequest? = null,
        expectedOrderId: String? = null,
        expectedPayType: Int? = null,
    ): PaymentOrder {
        if (gameOrderId.isBlank() || openId.isBlank()) {
            throw ApiException(SdkError(SdkError.Code.INVALID_ARGUMENT, "支付参数有误"))
        }
        val data = client.request(
            "/api/opensdk/payment/order/innerQuery",
            JSONObject().put("cpOrderId", gameOrderId).put("openId", openId),
            token,
        )
        // The reply must echo this client's appId, the same openId and the requested order id
        // before any other field is trusted.
        if (data.opt("appId")?.toString() != client.getAppId() ||
            data.text("openId") != openId ||
            data.text("cpOrderId") != gameOrderId
        ) invalid()
        val orderId = data.text("orderId")
        if (expectedOrderId != null && orderId != expectedOrderId) invalid()
        val amount = data.opt("amount")
        if (amount !is Number && amount !is String) invalid()
        val minor = try {
            // The amount arrives in major units and is shifted two places: "12.34" gives 1234,
            // while "12.345" still has a fraction, so longValueExact throws and the reply is
            // rejected.
            BigDecimal(amount.toString()).movePointRight(2).longValueExact()
        } catch (_: NumberFormatException) {
            invalid()
        } catch (_: ArithmeticException) {
            invalid()
        }
        // Zero or negative amounts are always rejected, and the expected amount is compared only
        // when a request is supplied.
        if (minor <= 0 || expected != null && minor != expected.amountMinor) invalid()
        if (expectedPayType != null && data.opt("payType") != expectedPayType) invalid()
        if (expected != null) {
            // Product name and extra info are checked only when the reply carries them as non-null
            // values.
            if (!data.isNull("productName") && data.opt("productName") != expected.productName) invalid()
            if (!data.isNull("extraInfo") && data.opt("extraInfo") != expected.extra) invalid()
        }
        // A status that is not one of the integers 1 to 4 is invalid, so query never returns
        // CREATED.
        val status = when (data.opt("status")) {
            1 -> PaymentStatus.PENDING
            2 -> PaymentStatus.PAID
            3 -> PaymentStatus.FAILED
            4 -> PaymentStatus.CANCELLED
            else -> invalid()
        }
        // An unknown pay type becomes null instead of failing the whole order.
        val payType = (data.opt("payType") as? Int)?.takeIf { it == 1 || it == 2 }
        return PaymentOrder(
            orderId = orderId,
            gameOrderId = gameOrderId,
            amountMinor = minor,
            status = status,
            payType = payType,
        )
    }

    /**
     * The field must be a non-blank string, otherwise the reply is invalid.
     */
    private fun JSONObject.text(field: String): String =
        (opt(field) as? String)?.takeIf { it.isNotBlank() } ?: invalid()

    private fun invalid(): Nothing =
        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "支付订单响应无效或不一致"))

    companion object {
        fun body(request: PayRequest): JSONObject = JSONObject()
            .put("cpOrderId", request.gameOrderId)
            .put("productName", request.productName)
            .put("amount", BigDecimal.valueOf(request.amountMinor, 2))
            .apply {
                // Optional fields are left out entirely when null.
                request.extra?.let { put("extraInfo", it) }
                request.notifyUrl?.let { put("notifyUrl", it) }
                request.version?.let { put("version", it) }
            }
    }
}
