/*
 * Initialization result; only code in this module can construct it.
 */
package com.talrivan.sdk.api

class InitResult internal constructor(val ready: Boolean)
