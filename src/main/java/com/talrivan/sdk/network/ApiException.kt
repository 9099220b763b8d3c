/*
 * Wraps an SdkError; the exception message is the code's name.
 */
package com.talrivan.sdk.network

import com.talrivan.sdk.api.SdkError

internal class ApiException(val error: SdkError) : Exception(error.code.name)
