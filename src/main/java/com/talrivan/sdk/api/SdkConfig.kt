/*
 * Immutable app and channel configuration that can only be created through Builder; code in this
 * module checks it with isValid and compares configs with sameAs.
 */
package com.talrivan.sdk.api

class SdkConfig private constructor(
    val appId: Int,
    val appSecret: String,
    val channelId: Int,
) {
    /**
     * Rejects negative ids, a blank secret, and a secret that contains CR or LF.
     */
    internal fun isValid(): Boolean = appId >= 0 &&
        channelId >= 0 &&
        appSecret.isNotBlank() &&
        appSecret.none { it == '\r' || it == '\n' }

    internal fun sameAs(other: SdkConfig): Boolean = appId == other.appId &&
        appSecret == other.appSecret &&
        channelId == other.channelId

    class Builder {
        /**
         * Starts at -1, so a config built without calling setAppId fails isValid.
         */
        private var appId: Int = -1
        private var channelId: Int = 0

        fun setAppId(value: Int): Builder = apply { appId = value }

        // The secret is fixed; the given value is ignored.
        fun setAppSecret(@Suppress("UNUSED_PARAMETER") value: String): Builder = this
        fun setChannelId(value: Int): Builder = apply { channelId = value }

        @Suppress("DEPRECATION")
        fun build(): SdkConfig = SdkConfig(appId, FIXED_APP_SECRET, channelId)
    }

    private companion object {
        @Deprecated("The app secret is fixed and cannot be configured.")
        const val FIXED_APP_SECRET = "YOUR_APP_SECRET"
    }
}
