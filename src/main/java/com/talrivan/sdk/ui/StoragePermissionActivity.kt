/*
 * request() stores the callback in a static map under a random id and starts this activity with
 * that id. onCreate finishes at once if the permission is already granted; otherwise it asks the
 * system on first launch only. Both the permission result and a finish without a result go through
 * complete(). complete() runs once: it takes the callback out of the map, finishes, and posts the
 * call to the main looper. If the activity cannot be started, the callback gets false at once.
 */
package com.talrivan.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * Proxy activity that requests [Manifest.permission.WRITE_EXTERNAL_STORAGE] and reports the result
 * back via a one-shot callback, since runtime permissions can only be requested through an
 * Activity.
 */
internal class StoragePermissionActivity : Activity() {

    private var requestId: String? = null
    private var completed = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestId = intent?.getStringExtra(EXTRA_REQUEST_ID)
        // Finishing here leaves completed false, so onDestroy calls complete(false), which finds
        // no callback to call.
        if (requestId !in pending) {
            // Defensive: an Activity recreated by the system without our callback registered.
            finish()
            return
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            complete(true)
        } else if (state == null) {
            // A recreated activity already has the request in flight; only ask on first launch.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE)
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        code: Int,
        permissions: Array<out String>,
        results: IntArray,
    ) {
        super.onRequestPermissionsResult(code, permissions, results)
        if (code == REQUEST_CODE) {
            // Empty results, as when the request is interrupted, count as denied.
            complete(results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun complete(granted: Boolean) {
        // Guards against both onRequestPermissionsResult and onDestroy reporting a result.
        if (completed) return
        completed = true
        val callback = requestId?.let { pending.remove(it) }
        finish()
        Handler(Looper.getMainLooper()).post { callback?.invoke(granted) }
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // request continues in the recreated instance.
        if (isFinishing && !completed) {
            // Finished without a result, e.g. the user backed out.
            complete(false)
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val REQUEST_CODE = 1
        /**
         * This static map is the only link between request() and the activity instance, and it
         * lasts as long as the process.
         */
        private val pending = mutableMapOf<String, (Boolean) -> Unit>()

        fun request(context: Context, callback: (Boolean) -> Unit) {
            val id = UUID.randomUUID().toString()
            pending[id] = callback
            try {
                context.startActivity(
                    Intent(context, StoragePermissionActivity::class.java)
                        .putExtra(EXTRA_REQUEST_ID, id)
                )
            } catch (e: Exception) {
                // If the start fails, the entry is removed and the callback gets false right away
                // on the caller's thread.
                pending.remove(id)?.invoke(false)
            }
        }
    }
}
