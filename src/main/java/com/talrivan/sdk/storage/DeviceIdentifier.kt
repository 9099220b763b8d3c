/*
 * Resolves the device id sent with every request: the platform ANDROID_ID when there is one,
 * otherwise a random UUID made on first use and kept in the given preferences file.
 */
package com.talrivan.sdk.storage

import android.content.SharedPreferences
import java.util.UUID

internal object DeviceIdentifier {
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * A blank or null androidId falls back to the stored UUID, so the id stays the same across
     * runtimes and restarts as long as the preferences file survives.
     */
    fun resolve(androidId: String?, preferences: SharedPreferences): String {
        if (!androidId.isNullOrBlank()) return androidId
        preferences.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }
}
