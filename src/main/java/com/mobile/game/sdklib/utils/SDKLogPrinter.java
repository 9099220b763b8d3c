/*
 * Logs each message at TRACE level under the "xmb-sdk" tag, suffixed with the calling thread's
 * description.
 */
package com.mobile.game.sdklib.utils;

import com.talrivan.legend.commonlib.utils.LogLevel;
import com.talrivan.legend.commonlib.utils.LogUtil;

public class SDKLogPrinter {
    public static void print(String msg) {
        LogUtil.print(LogLevel.TRACE, "xmb-sdk",msg + "   thread---->" + Thread.currentThread());
    }
}
