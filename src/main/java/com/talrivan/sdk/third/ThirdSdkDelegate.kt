/*
 * Events the manager forwards to each delegate; purchase amounts arrive in minor units.
 */
package com.talrivan.sdk.third

internal interface ThirdSdkDelegate {
    fun initialize()
    fun registered()
    fun loggedIn(userId: String)
    fun roleCreated(roleId: String)
    fun purchased(orderId: String, amountMinor: Long, source: String?, productId: String?, productName: String?)
}
