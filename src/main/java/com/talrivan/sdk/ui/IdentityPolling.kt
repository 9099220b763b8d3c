/*
 * Eight rising polling delays, in milliseconds, from two to thirty seconds.
 */
package com.talrivan.sdk.ui

/** 轮询间隔（毫秒）。 */
internal object IdentityPolling {
    val delaysMillis = longArrayOf(
        2_000L, 4_000L, 6_000L, 10_000L,
        15_000L, 20_000L, 25_000L, 30_000L,
    )
}
