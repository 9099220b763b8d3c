/*
 * Defines how pending payments are stored, loaded and removed per user and game order, with a
 * map-backed in-memory implementation.
 */
package com.talrivan.sdk.payment

internal interface PendingPaymentStore {
    fun load(openId: String): List<PendingPayment>

    fun save(value: PendingPayment)

    fun remove(openId: String, gameOrderId: String)

    class Memory : PendingPaymentStore {
        // Keyed by the (openId, gameOrderId) pair, so saving the same pair again replaces the
        // earlier record; load returns records in insertion order.
        private val records = LinkedHashMap<Pair<String, String>, PendingPayment>()

        override fun load(openId: String): List<PendingPayment> =
            records.values.filter { it.openId == openId }

        override fun save(value: PendingPayment) {
            records[value.openId to value.request.gameOrderId] = value
        }

        override fun remove(openId: String, gameOrderId: String) {
            records.remove(openId to gameOrderId)
        }
    }
}
