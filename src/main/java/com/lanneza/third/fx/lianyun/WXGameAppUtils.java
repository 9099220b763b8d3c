/*
 * Runs plug-in work on the main thread: at once when already there, otherwise posted to the main
 * looper.
 */
package com.lanneza.third.fx.lianyun;

import android.os.Handler;
import android.os.Looper;

final class WXGameAppUtils {
    private WXGameAppUtils() {
    }

    static void runInUiThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
