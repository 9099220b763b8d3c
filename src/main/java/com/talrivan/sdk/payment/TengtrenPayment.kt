/*
 * Connects a server PaymentOrder to the Tengtren PayApi. params checks the order data against the
 * chosen channel and builds ReqParams, launch starts the payment on the main thread, and release
 * detaches the result listener. Only one owner holds the listener at a time through listenerOwner,
 * so a newer launch replaces an older owner, whose result is then ignored.
 */
package com.talrivan.sdk.payment

import android.os.Handler
import android.os.Looper
import com.talrivan.sdk.network.PaymentOrder
import com.tengtren.api.PayApi
import com.tengtren.api.dto.ReqParams

internal object TengtrenPayment {
    /**
     * launch and the result callback it posts both touch this field on the main thread.
     */
    private var listenerOwner: Any? = null

    fun params(
        order: PaymentOrder,
        channel: Int,
    ): ReqParams? {
        // Returns null for blank order fields, an unknown channel, or data that does not fit the
        // channel.
        if (order.orderId.isBlank() || order.data.isBlank()) return null
        val channelId =
            when (channel) {
                1 -> ""
                2 -> ""
                else -> return null
            }
        // An http(s) URL is accepted for either channel, an Alipay scheme only for channel 1, and
        // a weixin scheme only for channel 2.
        val payType =
            when (PaymentUrl.scheme(order.data)) {
                "http", "https" -> "1"
                "alipays", "alipay" -> if (channel == 1) "2" else return null
                "weixin" -> if (channel == 2) "2" else return null
                else -> {
                    // Not a URL: accept only a signed Alipay app-pay parameter string
                    val fields =
                        order.data
                            .split(*charArrayOf())
                            .mapNotNull { part ->
                                part.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }?.let {
                                    it[0] to it[1]
                                }
                            }.toMap()
                    // Parts without a separator have already been dropped, and a repeated field
                    // name keeps its last value, because of toMap.
                    if (channel != 1 ||
                        fields["method"] != "alipay.trade.app.pay" ||
                        fields["app_id"].isNullOrBlank() ||
                        fields["sign"].isNullOrBlank()
                    ) {
                        return null
                    }
                    "3"
                }
            }
        return ReqParams().apply {
            this.orderNo = order.orderId
            this.payData = order.data
            this.payType = payType
            this.payChannel = channelId
        }
    }

    fun launch(
        owner: Any,
        params: ReqParams,
        onResult: () -> Unit,
    ): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val api = PayApi.getInstance()
        // Returns false without touching listenerOwner when the SDK configuration check fails.
        if (!api.checkSDKConfig()) return false
        val handler = Handler(Looper.getMainLooper())
        listenerOwner = owner
        // The result is posted to the main looper and delivered only if this owner still holds the
        // listener, so a result that arrives after release or after a newer launch is dropped.
        // Delivery releases first, so the listener is already detached when onResult runs.
        api.setPayResultListener {
            handler.post {
                if (listenerOwner === owner) {
                    release(owner)
                    onResult()
                }
            }
        }
        api.toPay(params)
        return true
    }

    fun release(owner: Any) {
        // Returning here stops a stale owner from clearing a listener that a later launch
        // installed.
        if (listenerOwner !== owner) return
        listenerOwner = null
        PayApi.getInstance().setPayResultListener(null)
    }
}
