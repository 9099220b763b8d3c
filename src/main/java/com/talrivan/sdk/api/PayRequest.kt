/*
 * Payment request that carries the order, the product, the price in minor units and the role; the
 * trailing fields are optional and may be null.
 */
package com.talrivan.sdk.api

class PayRequest @JvmOverloads constructor(
    val gameOrderId: String,
    val productId: String,
    val productName: String,
    val currency: String,
    val amountMinor: Long,
    val roleId: String,
    val serverId: String,
    val extra: String? = null,
    val notifyUrl: String? = null,
    val version: String? = null,
    val serverName: String? = null,
) {
    /**
     * Every required string must be non-blank, the currency must be three uppercase letters and
     * the amount must be positive, so "usd" or an amount of 0 makes the request invalid.
     */
    val isValid: Boolean get() = gameOrderId.isNotBlank() && productId.isNotBlank() && productName.isNotBlank() && currency.matches(Regex("[A-Z]{3}")) && amountMinor > 0 && roleId.isNotBlank() && serverId.isNotBlank()
}
