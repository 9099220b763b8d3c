/*
 * Log levels that LogUtil.print(LogLevel, tag, msg) maps onto android.util.Log priorities.
 */
package com.talrivan.legend.commonlib.utils;

import android.util.Log;

public enum LogLevel {
    TRACE(Log.VERBOSE);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
