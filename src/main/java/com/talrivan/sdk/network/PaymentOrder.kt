/*
 * Holds one payment order built by PaymentApi. It converts the order to the public PayResult and
 * derives from its channel fields how the payment should be launched.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.PayResult

internal data class PaymentOrder(
    val orderId: String,
    val gameOrderId: String,
    val amountMinor: Long,
    val status: PaymentStatus,
    val source: String = "REMOTE",
    val data: String = "",
    val channelKey: String = "",
    val channelSubKey: String? = null,
    val referer: String? = null,
    val payType: Int? = null,
) {
    fun toPayResult() = PayResult(gameOrderId, status.name, orderId, source)

    /**
     * Only the tengtren channel can launch: a null or "app" sub-key gives APP, "h5" gives H5, and
     * anything else, including an empty sub-key, gives UNAVAILABLE.
     */
    val launchMode: PaymentLaunchMode
        get() = when {
            channelKey == "tengtren" && (channelSubKey == null || channelSubKey == "app") ->
                PaymentLaunchMode.APP
            channelKey == "tengtren" && channelSubKey == "h5" -> PaymentLaunchMode.H5
            else -> PaymentLaunchMode.UNAVAILABLE
        }
}
