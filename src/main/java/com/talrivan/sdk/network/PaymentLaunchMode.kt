/*
 * Lists the ways a payment order can be launched, as chosen by PaymentOrder.launchMode.
 */
package com.talrivan.sdk.network

internal enum class PaymentLaunchMode { APP, H5, UNAVAILABLE }
