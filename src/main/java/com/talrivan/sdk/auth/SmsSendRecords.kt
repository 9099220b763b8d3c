/*
 * Stores deadlines in a concurrent map using an injected clock; entries are never removed.
 */
package com.talrivan.sdk.auth

import java.util.concurrent.ConcurrentHashMap

/** 验证码发送冷却；按用途、账号和手机号分别记录 60 秒截止时间 */
internal class SmsSendRecords(private val clock: () -> Long) {
    data class Key(val purpose: String, val account: String, val phone: String)

    private val deadlines = ConcurrentHashMap<Key, Long>()

    fun sent(key: Key) {
        deadlines[key] = clock() + 60_000
    }

    /**
     * Stays true after the cooldown ends.
     */
    fun wasSent(key: Key): Boolean = deadlines.containsKey(key)

    fun remainingSeconds(key: Key): Long =
        (((deadlines[key] ?: 0L) - clock() + 999) / 1_000).coerceAtLeast(0)

    /**
     * The latest deadline marks the most recent send; returns empty if there is none.
     */
    fun lastPhone(purpose: String, account: String): String =
        deadlines.entries
            .filter { it.key.purpose == purpose && it.key.account == account }
            .maxByOrNull { it.value }
            ?.key
            ?.phone
            .orEmpty()
}
