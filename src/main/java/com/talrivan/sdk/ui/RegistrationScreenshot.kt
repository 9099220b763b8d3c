/*
 * Renders a card showing the new account and password into an offscreen bitmap and saves it as a
 * PNG in the shared image collection, reporting the result through a callback. save first handles
 * the legacy storage permission below API 29, requesting it through StoragePermissionActivity and
 * re-entering itself once it is granted. It then builds the bitmap with capture on the calling
 * thread. A background thread runs writeToAlbum and recycles the bitmap afterwards. writeToAlbum
 * inserts a MediaStore row and streams the PNG into it, clearing the pending flag on API 29+; any
 * failure deletes the row.
 */
package com.talrivan.sdk.ui

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.talrivan.sdk.R
import java.util.UUID
import kotlin.math.max

object RegistrationScreenshot {
    fun save(
        context: Context,
        account: String,
        password: String,
        onComplete: (Boolean) -> Unit
    ) {
        // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE; from API 29 the
        // MediaStore insert with a relative path needs no such permission.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            // On grant, save runs again from the top, so this check now passes and the flow
            // continues; on denial the result is false and no capture happens.
            StoragePermissionActivity.request(context) { granted ->
                if (granted) {
                    save(context, account, password, onComplete)
                } else {
                    onComplete(false)
                }
            }
            // Returning here keeps capture from running before the permission result arrives.
            return
        }

        // capture builds and draws views, so it runs on the caller's thread. A blank account or
        // empty password fails its require and is reported here as false.
        val bitmap = try {
            capture(context, account, password)
        } catch (_: Exception) {
            onComplete(false)
            return
        }
        // The worker holds only the application context, not the caller's, while it may outlive
        // it.
        val applicationContext = context.applicationContext
        val worker = Thread(
            {
                val saved = try {
                    writeToAlbum(applicationContext, bitmap)
                } catch (_: Exception) {
                    false
                } finally {
                    // The bitmap is recycled whether writing succeeded or threw, so it cannot be
                    // used after the worker finishes.
                    bitmap.recycle()
                }
                // Posting to the main looper makes the worker's result arrive on the main thread.
                // The earlier false results run on the caller's thread instead.
                Handler(Looper.getMainLooper()).post { onComplete(saved) }
            },
            "lx-registration-screenshot"
        )
        worker.start()
    }

    @Suppress("DEPRECATION")
    internal fun capture(context: Context, account: String, password: String): Bitmap {
        require(account.isNotBlank() && password.isNotEmpty())
        val content: LinearLayout = OrangeUi.page(context, "快速注册").apply {
            setPadding(
                OrangeUi.dp(context, 40),
                paddingTop,
                OrangeUi.dp(context, 40),
                OrangeUi.dp(context, 32)
            )
            OrangeUi.gap(this, 24)
            addView(
                OrangeUi.text(context, "注册成功，请妥善保管账号密码", 16f).apply {
                    gravity = Gravity.CENTER
                }
            )
            OrangeUi.gap(this, 20)
            addView(OrangeUi.text(context, "账号：$account", 20f))
            OrangeUi.gap(this, 16)
            addView(OrangeUi.text(context, "密码：$password", 20f))
        }
        // The width is fixed. The content is measured with an unspecified height to learn its
        // natural height.
        val shotWidth = OrangeUi.dp(context, 438)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(shotWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The height is at least 323 dp. For example, content 280 dp tall gives 323 dp, and 400 dp
        // gives 400 dp.
        val shotHeight = max(OrangeUi.dp(context, 323), content.measuredHeight)
        // The background image is added first, so the text content draws over it.
        val root = FrameLayout(context).apply {
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.lx_ui_panel)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                content,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // These views are never attached to a window, so they must be measured and laid out by
        // hand before draw, or they would have no size.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(shotWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(shotHeight, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, shotWidth, shotHeight)
        // At density 3 this is 1314 by 969 pixels, about 5 MB at 4 bytes each.
        val bitmap = Bitmap.createBitmap(shotWidth, shotHeight, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return bitmap
    }

    internal fun writeToAlbum(context: Context, bitmap: Bitmap): Boolean {
        // Without the permission on older APIs it returns false before touching MediaStore.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // A random UUID keeps repeated saves from colliding on one name.
            put(MediaStore.Images.Media.DISPLAY_NAME, "game-account-${UUID.randomUUID()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/GameAccounts"
                )
                // Kept hidden from other apps until the image is fully written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // If the insert yields no row, there is nothing to clean up.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        try {
            // If compress reports false, check throws, which routes to the delete below.
            requireNotNull(resolver.openOutputStream(uri)).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val completed = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                // Anything other than exactly one updated row counts as failure and removes the
                // entry.
                check(resolver.update(uri, completed, null, null) == 1)
            }
            return true
        } catch (_: Exception) {
            // Errors from the delete are swallowed so the method still returns false.
            try {
                resolver.delete(uri, null, null)
            } catch (_: Exception) {
            }
            return false
        }
    }
}
