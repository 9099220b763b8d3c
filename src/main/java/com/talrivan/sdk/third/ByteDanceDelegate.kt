/*
 * Adapts the manager's forwarding calls to the BDConvert conversion library. initialize builds the
 * library config with lifecycle callbacks that all feed one ConversionTrace. Each event method
 * builds a JSON parameter object and hands a library call to report. report logs the parameters,
 * marks calling, runs the call, then marks returned; on failure it marks call_failed and rethrows,
 * so the caller's error handling still sees the failure.
 */
package com.talrivan.sdk.third

import android.app.Application
import android.os.SystemClock
import android.util.Log

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.event.ConvertReportHelper

import org.json.JSONObject

internal class ByteDanceDelegate(private val app: Application) : ThirdSdkDelegate {
    /**
     * Created once per delegate, so every mark reports elapsed_ms from delegate construction on
     * the monotonic elapsedRealtime clock.
     */
    private val trace = ConversionTrace({ SystemClock.elapsedRealtime() }) { Log.i(APP_CONVERT_LOG_TAG, it) }
    override fun initialize() {
        val config = BDConvertConfig().apply {
            autoSendLaunchEvent = true
            enableLog = true
            playSessionEnable = true
            enableOAID = true
            // The library reports outcomes here after init or sending. Init results are traced
            // under the initialize event, and send results under the library's own event name with
            // its request id.
            lifecycleCallback = object : BDConvertLifecycleCallback {
                override fun onInitSuccess() = trace.mark("initialize", "init_success")
                override fun onInitFailure(code: Int, error: Throwable?) = trace.mark("initialize", "init_failed", code, error = error)
                override fun onEventSendSuccess(event: String, requestId: String) = trace.mark(event, "send_success", requestId = requestId)
                override fun onEventSendFailure(event: String, code: Int, requestId: String, error: Throwable?) = trace.mark(event, "send_failed", code, requestId, error)
                override fun onOtherError(code: Int, error: Throwable?) = trace.mark("sdk", "other_error", code, error = error)
            }
        }
        // These values are read back from config so the log shows what was actually set. They are
        // only logged, not passed to init.
        val parameters = JSONObject()
            .put("autoSendLaunchEvent", config.autoSendLaunchEvent)
            .put("enableLog", config.enableLog)
            .put("playSessionEnable", config.playSessionEnable)
            .put("enableOAID", config.enableOAID)
        report("initialize", parameters) { BDConvert.init(app, config) }
    }
    override fun registered() {
        val parameters = JSONObject().put("method", "default").put("isSuccess", true)
        report("register", parameters) { ConvertReportHelper.onEventRegister("default", true) }
    }
    override fun loggedIn(userId: String) {
        val parameters = JSONObject().put("userId", userId).put("isSuccess", true)
        report("login", parameters) { ConvertReportHelper.onLoginEvent(userId, true) }
    }
    override fun roleCreated(roleId: String) {
        val parameters = JSONObject().put("roleId", roleId)
        report("create_role", parameters) { ConvertReportHelper.onCreateGameRoleEvent(roleId) }
    }
    override fun purchased(orderId: String, amountMinor: Long, source: String?, productId: String?, productName: String?) {
        val properties = purchaseProperties(orderId, amountMinor, source, productId, productName)
        // The library call reads its arguments from the same JSON that report logs, so logged and
        // sent values match. getInt on currency_amount relies on purchaseProperties having
        // range-checked it.
        report("purchase", properties) {
            ConvertReportHelper.onEventPurchase(
                properties.getString("content_type"), properties.getString("content_name"),
                properties.getString("content_id"), properties.getInt("content_num"),
                properties.getString("payment_channel"), properties.getString("currency"),
                properties.getBoolean("is_success"), properties.getInt("currency_amount"),
            )
        }
    }

    private fun report(event: String, parameters: JSONObject, action: () -> Unit) {
        Log.d(APP_CONVERT_LOG_TAG, "event=$event stage=calling params=$parameters")
        trace.mark(event, "calling")
        // Both Exception and LinkageError are caught, the latter covering library classes missing
        // at runtime. Both are traced and rethrown, so returned is marked only after a normal
        // return.
        try {
            action()
        } catch (error: Exception) {
            trace.mark(event, "call_failed", error = error)
            throw error
        } catch (error: LinkageError) {
            trace.mark(event, "call_failed", error = error)
            throw error
        }
        trace.mark(event, "returned")
    }

    companion object {
        private const val APP_CONVERT_LOG_TAG = "LXGameSDK-AppConvert"

        /** Converts the amount in CNY fen to integer yuan. */
        internal fun purchaseProperties(orderId: String, amountMinor: Long, source: String?, productId: String?, productName: String?): JSONObject {
            // Rejects non-positive amounts and amounts whose yuan value exceeds Int range,
            // throwing IllegalArgumentException to the caller. Division truncates, so 1999 fen
            // becomes 19 yuan.
            require(amountMinor > 0 && amountMinor / 100 <= Int.MAX_VALUE) { "AppConvert purchase amount must be positive and fit integer yuan" }
            // Null product and source values become empty strings. order_id is stored here but is
            // not passed to the library call.
            return JSONObject()
                .put("order_id", orderId)
                .put("content_type", "game")
                .put("content_name", productName ?: "")
                .put("content_id", productId ?: "")
                .put("content_num", 1)
                .put("payment_channel", source ?: "")
                .put("currency", "CNY")
                .put("is_success", true)
                .put("currency_amount", (amountMinor / 100).toInt())
        }
    }
}
