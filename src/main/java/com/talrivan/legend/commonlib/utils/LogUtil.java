/*
 * The app's logging front: every message goes to android.util.Log, under the given tag or the
 * app's default one. Exceptions are logged with their stack trace.
 */
package com.talrivan.legend.commonlib.utils;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "LegendLog";

    private LogUtil() {
    }

    public static void print(String msg) {
        print(TAG, msg);
    }

    public static void print(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void print(LogLevel level, String tag, String msg) {
        Log.println(level.priority, tag, String.valueOf(msg));
    }

    public static void printExceptionInfo(Throwable throwable) {
        printExceptionInfo(TAG, "exception", throwable);
    }

    public static void printExceptionInfo(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
