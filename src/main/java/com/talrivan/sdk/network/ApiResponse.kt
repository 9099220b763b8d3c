/*
 * Pairs a parsed response entity with the request id sent for it.
 */
package com.talrivan.sdk.network

import org.json.JSONObject

internal class ApiResponse(val requestId: String, val entity: JSONObject)
