/*
 * Order states: create yields CREATED, and query maps status codes 1 to 4 onto the rest.
 */
package com.talrivan.sdk.network

internal enum class PaymentStatus { CREATED, PENDING, PAID, FAILED, CANCELLED }
