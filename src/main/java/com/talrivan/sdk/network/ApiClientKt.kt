/*
 * Default base URL that ApiClient puts before each request path.
 */
@file:JvmName("ApiClientKt")

package com.talrivan.sdk.network

const val SDK_BASE_URL = "https://sdkapi.provider.example"
