/*
 * Turns a pending payment (user, original pay request, pay type and optional server order id) into
 * a JSONObject and back, so a store can persist it and rebuild it later.
 */
package com.talrivan.sdk.payment

import com.talrivan.sdk.api.PayRequest
import org.json.JSONObject

internal data class PendingPayment(
    val openId: String,
    val request: PayRequest,
    val payType: Int,
    val orderId: String?,
) {
    /**
     * The key names here must match the ones fromJson reads. A null orderId or extra given to
     * org.json's put removes that key, and fromJson's isNull check treats a missing key as null.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("openId", openId)
            .put("", request.gameOrderId)
            .put("productId", request.productId)
            .put("productName", request.productName)
            .put("amountMinor", request.amountMinor)
            .put("currency", request.currency)
            .put("roleId", request.roleId)
            .put("serverId", request.serverId)
            .put("extra", request.extra)
            .put("payType", payType)
            .put("orderId", orderId)

    companion object {
        fun fromJson(value: JSONObject): PendingPayment {
            val request =
                PayRequest(
                    gameOrderId = value.getString(""),
                    productId = value.getString("productId"),
                    productName = value.getString("productName"),
                    currency = value.getString("currency"),
                    amountMinor = value.getLong("amountMinor"),
                    roleId = value.getString("roleId"),
                    serverId = value.getString("serverId"),
                    extra = if (value.isNull("extra")) null else value.getString("extra"),
                )
            val openId = value.getString("openId")
            val payType = value.getInt("payType")
            // Rejects a record whose request fails its own isValid check, whose openId is blank,
            // or whose payType is outside 1..2. This IllegalArgumentException, like any
            // JSONException from the getters, goes to the caller;
            // PreferencesPendingPaymentStore.load drops such records.
            require(request.isValid && openId.isNotBlank() && payType in 1..2)
            return PendingPayment(
                openId = openId,
                request = request,
                payType = payType,
                orderId = if (value.isNull("orderId")) null else value.getString("orderId"),
            )
        }
    }
}
