/*
 * Holds third-party delegates and forwards lifecycle events to them. initialize runs at most once
 * and adds a delegate only when the config is usable. Until then, every forwarding call finds no
 * delegate and does nothing. Each delegate call runs inside safely, so one failing delegate
 * neither stops the others nor throws to the caller, and failures go to reportFailure instead.
 * Login and purchase keep state to suppress repeats.
 */
package com.talrivan.sdk.third

/**
 * 聚合第三方 SDK 的生命周期边界。初始化在当前运行期间只尝试一次，
 * 支付按订单只转发一次。
 */
internal class ThirdSdkManager(
    private val byteDanceFactory: (ByteDanceConfig) -> ThirdSdkDelegate,
    private val reportFailure: (Throwable) -> Unit = {},
    private val trace: (String) -> Unit = {},
) {
    private val delegates = mutableListOf<ThirdSdkDelegate>()
    private val reportedOrders = mutableSetOf<String>()
    /** 最近一次转发登录时的 generation，尚未转发时为 null。 */
    private var loginGeneration: Long? = null
    private var initialized = false

    fun initialize(json: String?) = initialize { json }

    /** 延迟读取配置，使读取与解析中的失败都经由 reportFailure 上报。 */
    fun initialize(loadConfig: () -> String?) {
        if (initialized) {
            trace("stage=initialize_skipped reason=already_attempted")
            return
        }
        // Set before the attempt, so a failing config load or delegate init still counts as the
        // one attempt.
        initialized = true
        safely {
            val json = loadConfig()
            val config = ByteDanceConfig.parse(json)
            if (config == null) {
                trace(
                    "stage=initialize_skipped reason=${
                        if (json == null) "config_unavailable" else "config_disabled_or_invalid"
                    }",
                )
                return@safely
            }
            val delegate = byteDanceFactory(config)
            delegate.initialize()
            // Added only after initialize returns, so a delegate whose init throws never receives
            // events.
            delegates += delegate
        }
    }

    fun registered() { dispatch { it.registered() } }

    fun loggedIn(userId: String, generation: Long) {
        if (delegates.isEmpty() || userId.isBlank()) return
        val current = loginGeneration
        // 同一 generation 只转发一次登录。
        if (current != null && current == generation) return
        // Any generation other than the last forwarded one, larger or smaller, is recorded and
        // forwarded. It is recorded even if the dispatch then fails.
        loginGeneration = generation
        dispatch { it.loggedIn(userId) }
    }

    fun roleCreated(roleId: String) { dispatch { it.roleCreated(roleId) } }

    fun purchased(
        orderId: String,
        amountMinor: Long,
        source: String?,
        productId: String? = null,
        productName: String? = null,
    ) {
        if (delegates.isEmpty() || orderId.isBlank()) return
        // The order id is recorded before dispatch, even if a delegate then throws, so a repeated
        // order is never forwarded twice. Non-positive amounts are dropped without being recorded.
        if (amountMinor > 0 && reportedOrders.add(orderId)) {
            dispatch { it.purchased(orderId, amountMinor, source, productId, productName) }
        }
    }

    private fun dispatch(action: (ThirdSdkDelegate) -> Unit) {
        delegates.forEach { delegate -> safely { action(delegate) } }
    }

    // Exception and LinkageError are reported and swallowed; other Errors still propagate.
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            reportFailure(error)
        } catch (error: LinkageError) {
            reportFailure(error)
        }
    }
}
