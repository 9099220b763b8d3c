/*
 * Classifies a payment data string by its URI scheme, and uses that result to decide whether an H5
 * order can actually be launched.
 */
package com.talrivan.sdk.payment

import com.talrivan.sdk.network.PaymentLaunchMode
import com.talrivan.sdk.network.PaymentOrder
import java.net.URI
import java.util.Locale

internal object PaymentUrl {
    fun scheme(value: String): String? =
        try {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme in listOf("http", "https")) {
                val hasHost = !uri.host.isNullOrBlank() && uri.userInfo == null
                if (hasHost) scheme else null
            } else if (scheme in listOf("alipays", "alipay", "weixin") &&
                !uri.rawSchemeSpecificPart.isNullOrBlank()
            ) {
                scheme
            } else {
                null
            }
        } catch (_: Exception) {
            // Input that cannot be parsed as a URI gives null instead of throwing, so callers
            // treat it like an unknown scheme.
            null
        }

    fun isWeb(value: String): Boolean = scheme(value) in listOf("http", "https")

    fun isExternalPayment(value: String): Boolean =
        scheme(value) in listOf("alipays", "alipay", "weixin")

    /**
     * An H5 order whose data is neither a web URL nor an external app scheme becomes UNAVAILABLE;
     * every other launch mode passes through unchanged.
     */
    fun resolveLaunchMode(order: PaymentOrder): PaymentLaunchMode =
        if (order.launchMode == PaymentLaunchMode.H5 &&
            !isWeb(order.data) &&
            !isExternalPayment(order.data)
        ) {
            PaymentLaunchMode.UNAVAILABLE
        } else {
            order.launchMode
        }
}
