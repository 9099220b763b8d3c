/*
 * Logs each message at TRACE level under the "xmb-sdk" tag, suffixed with the calling thread's
 * description.
 */
package com.mobile.game.sdklib.utils;

import com.talrivan.legend.commonlib.utils.LogLevel;
import com.talrivan.legend.commonlib.utils.LogUtil;

public class SDKLogPrinter {
    public static void print(String s) {
        LogUtil.print(LogLevel.TRACE, "xmb-sdk",s + "   thread---->" + Thread.currentThread());
    }
}
