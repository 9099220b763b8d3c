/*
 * Keeps the session and the last-login record in one app-private preferences file per namespace,
 * each slot as JSON sealed with AES/GCM. The file name is the SHA-256 of the namespace, so
 * another service, app or channel never reads these values. The AES key is made once at random
 * and kept in the same file. Writes use commit() and throw IOException when it fails.
 */
package com.talrivan.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.talrivan.sdk.auth.LoginRecord
import com.talrivan.sdk.auth.SavedSession
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A record may hold the plain password, so nothing is stored unencrypted. A slot that cannot be
 * decrypted or parsed makes load throw, which callers treat as nothing saved.
 */
internal class EncryptedSessionStore(
    context: Context,
    namespace: String,
) : SessionStore {
    private val preferences =
        context.getSharedPreferences("lx_sdk_session_${namespace.hash()}", Context.MODE_PRIVATE)
    private val random = SecureRandom()
    /**
     * Read or made on first use; a failed first save leaves it unset, so the next use tries again.
     */
    private val key: SecretKey by lazy {
        preferences.getString(KEY_SECRET, null)
            ?.let { SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }
            ?: KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey().also {
                preferences.edit()
                    .putString(KEY_SECRET, Base64.encodeToString(it.encoded, Base64.NO_WRAP))
                    .commitOrThrow("Cannot persist session key")
            }
    }

    override fun load(): SavedSession? = read(SLOT_SESSION)?.let {
        SavedSession(
            it.getString("token"),
            it.getLong("expiresAtMillis"),
            it.optString("account"),
            it.optString("password"),
            it.optString("openId"),
        )
    }

    override fun save(value: SavedSession) = write(
        SLOT_SESSION,
        JSONObject()
            .put("token", value.token)
            .put("expiresAtMillis", value.expiresAtMillis)
            .put("account", value.account)
            .put("password", value.password)
            .put("openId", value.openId),
    )

    override fun clear() = preferences.edit().remove(SLOT_SESSION).commitOrThrow("Cannot clear session")

    override fun loadLogin(): LoginRecord? = read(SLOT_LOGIN)?.let {
        LoginRecord(
            it.getString("account"),
            it.optString("phone"),
            it.optBoolean("phoneLogin"),
            it.optString("password"),
        )
    }

    override fun saveLogin(record: LoginRecord) = write(
        SLOT_LOGIN,
        JSONObject()
            .put("account", record.account)
            .put("phone", record.phone)
            .put("phoneLogin", record.phoneLogin)
            .put("password", record.password),
    )

    override fun clearLogin() = preferences.edit().remove(SLOT_LOGIN).commitOrThrow("Cannot clear login record")

    /**
     * The slot name is bound in as associated data, so a value copied into the other slot fails
     * to open.
     */
    private fun read(slot: String): JSONObject? {
        val sealed = Base64.decode(preferences.getString(slot, null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        cipher.updateAAD(slot.toByteArray(Charsets.UTF_8))
        return JSONObject(String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8))
    }

    /** Stored as Base64 of a fresh random IV followed by the ciphertext and tag. */
    private fun write(slot: String, value: JSONObject) {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(slot.toByteArray(Charsets.UTF_8))
        val sealed = iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        preferences.edit()
            .putString(slot, Base64.encodeToString(sealed, Base64.NO_WRAP))
            .commitOrThrow("Cannot persist $slot")
    }

    private companion object {
        const val SLOT_SESSION = "session"
        const val SLOT_LOGIN = "login"
        const val KEY_SECRET = "key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128

        fun SharedPreferences.Editor.commitOrThrow(message: String) {
            if (!commit()) throw IOException(message)
        }

        fun String.hash(): String =
            MessageDigest.getInstance("SHA-256")
                .digest(toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
