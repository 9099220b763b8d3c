/*
 * Payment outcome that links the game's order id to a status, an order id and a source.
 */
package com.talrivan.sdk.api

class PayResult @JvmOverloads constructor(
    val gameOrderId: String,
    val status: String,
    val orderId: String,
    val source: String
)
