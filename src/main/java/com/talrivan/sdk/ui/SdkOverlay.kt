/*
 * A dialog window above a panel, for notices, agreement pages and loading screens. Its context is
 * the panel, whose base is the host Activity, so the window gets the host's token. LxSdkTheme
 * makes it full-size and transparent; the content draws its own card.
 */
package com.talrivan.sdk.ui

import android.app.Dialog
import com.talrivan.sdk.R

/** A non-cancelable overlay ignores Back and leaves only through dismiss(). */
internal open class SdkOverlay(
    panel: SdkPanel,
    cancelable: Boolean = true,
) : Dialog(panel, R.style.LxSdkTheme) {
    init {
        setCancelable(cancelable)
    }
}
