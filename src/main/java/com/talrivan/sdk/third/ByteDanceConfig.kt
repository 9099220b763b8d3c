/*
 * Reads the "byteDance" string from a JSON config and splits it into app id, channel and app name.
 * Any exception inside runCatching, such as malformed JSON, yields null.
 */
package com.talrivan.sdk.third

import java.util.regex.Pattern

import org.json.JSONObject

internal data class ByteDanceConfig(val appId: String, val channel: String, val appName: String) {
    companion object {
        fun parse(json: String?): ByteDanceConfig? = runCatching {
            if (json == null) return@runCatching null
            val value = JSONObject(json).opt("byteDance") as? String ?: return@runCatching null
            val trimmed = value.trim()
            if (trimmed.isEmpty() || trimmed == "0") return@runCatching null
            // The first listed separator present wins, so "a|b-c" splits on "|". With none
            // present, "|" yields one part and the size check rejects it.
            val separator = listOf("|", "-", "~", "_").firstOrNull { it in trimmed } ?: "|"
            val parts = Pattern.compile(Pattern.quote(separator)).split(trimmed)
            // Example: " 7-ch-app " trims and splits into 7, ch and app. An app id of "0" is
            // treated like an empty value.
            if (parts.size != 3 || parts.any { it.isBlank() } || parts[0] == "0") return@runCatching null
            ByteDanceConfig(parts[0], parts[1], parts[2])
        }.getOrNull()
    }
}
