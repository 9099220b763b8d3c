/*
 * Reads a distribution channel value through HumeSDK and passes it on only when it parses as an
 * int; otherwise the result is an empty string. getChannel logs whatever read returns, and read
 * turns any SDK failure into "".
 */
package com.mobile.game.sdklib.channel;

import android.content.Context;
import android.util.Log;

import com.bytedance.hume.readapk.HumeSDK;

public final class SubPackageChannel {
    private static final String TAG = "SubPackageChannel";

    private SubPackageChannel() {
    }

    public static String getChannel(Context context) {
        String channel = read(context);
        Log.i(TAG, "subpackage channel value=" + channel);
        return channel;
    }

    private static String read(Context context) {
        try {
            String channel = HumeSDK.getChannel(context);
            // For example, "12345" is returned as is, while "abc", null or "3000000000" (beyond
            // int range) all become "".
            return isNumeric(channel) ? channel : "";
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "subpackage channel unavailable error=" + e.getClass().getSimpleName());
            return "";
        }
    }

    private static boolean isNumeric(String channel) {
        if (channel == null) {
            return false;
        }
        try {
            Integer.parseInt(channel);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
