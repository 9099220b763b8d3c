/*
 * The active network's type, as one of ConnectivityManager's TYPE_* constants.
 */
package com.talrivan.legend.commonlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtil {
    private NetUtil() {
    }

    /** The connected network's type (TYPE_WIFI, TYPE_MOBILE...), or -1 with no connection. */
    public static int getNetType(Context context) {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
            return -1;
        }
    }
}
