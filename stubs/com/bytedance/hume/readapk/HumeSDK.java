/*
 * Stand-in for ByteDance's HumeSDK channel reader (com.bytedance.hume.readapk), which can't be had
 * here. The real one reads the sub-channel that a packaging tool writes into the installed APK.
 * No such tool packs this build's app, so there is no channel to read: getChannel answers null,
 * the reader's answer for an APK that carries none.
 */
package com.bytedance.hume.readapk;

import android.content.Context;
import android.util.Log;

public class HumeSDK {

    public static String getChannel(Context context) {
        Log.i("HumeSDK", "no channel written into " + context.getPackageName());
        return null;
    }
}
