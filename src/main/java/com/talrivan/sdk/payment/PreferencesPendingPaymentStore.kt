/*
 * Keeps pending payments in a private SharedPreferences file whose name comes from a hash of the
 * binding string. Each entry stores the JSON from PendingPayment.toJson under a key hashed from
 * the openId and gameOrderId, so saving the same pair again overwrites it.
 */
package com.talrivan.sdk.payment

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest

internal class PreferencesPendingPaymentStore(
    context: Context,
    binding: String,
) : PendingPaymentStore {
    private val preferences =
        context.getSharedPreferences(
            "lx_pending_payments_${binding.hash()}",
            Context.MODE_PRIVATE,
        )

    /**
     * Reads every entry and skips any that fail to parse or validate, including non-string values
     * whose cast throws inside runCatching. It then keeps only the entries for the given openId.
     */
    override fun load(openId: String): List<PendingPayment> =
        preferences.all.values.mapNotNull { raw ->
            runCatching { PendingPayment.fromJson(JSONObject(raw as String)) }
                .getOrNull()
                ?.takeIf { it.openId == openId }
        }

    override fun save(value: PendingPayment) {
        // commit writes synchronously, and a false result becomes an IOException, so the caller
        // knows the record was not stored.
        if (!preferences
                .edit()
                .putString(key(value.openId, value.request.gameOrderId), value.toJson().toString())
                .commit()
        ) {
            throw IOException("Cannot persist pending payment")
        }
    }

    override fun remove(openId: String, gameOrderId: String) {
        if (!preferences.edit().remove(key(openId, gameOrderId)).commit()) {
            throw IOException("Cannot remove pending payment")
        }
    }

    /**
     * Wrapping both parts in a JSON object before hashing keeps them separate, so different
     * openId/gameOrderId splits of the same characters get different keys.
     */
    private fun key(openId: String, gameOrderId: String): String =
        JSONObject().put("user", openId).put("order", gameOrderId).toString().hash()

    private companion object {
        fun String.hash(): String =
            MessageDigest.getInstance("SHA-256")
                .digest(toByteArray(Charsets.UTF_8))
                .joinToString("") { "".format(it.toInt() and 0xff) }
    }
}
