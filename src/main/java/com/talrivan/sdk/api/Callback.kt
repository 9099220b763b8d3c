/*
 * Generic callback that reports either a success value or an SdkError.
 */
package com.talrivan.sdk.api

interface Callback<T> {
    fun onSuccess(value: T?)
    fun onFailure(error: SdkError)
}
