/*
 * Logs named startup milestones with the time since the previous mark and since begin, on the
 * elapsed-realtime clock. Marks made before begin are dropped because startedAt stays -1.
 */
package com.talrivan.legend.commonlib.privacy;

import android.os.SystemClock;
import android.util.Log;

public final class StartupTiming {
    private static long startedAt = -1L;
    private static long previousAt;

    private StartupTiming() {
    }

    public static synchronized void begin(String processName) {
        startedAt = SystemClock.elapsedRealtime();
        previousAt = startedAt;
        Log.i("StartupTiming", "begin=" + processName);
    }

    /**
     * With begin at 1000 and marks at 1200 and 1500, this logs step=200ms total=200ms, then
     * step=300ms total=500ms.
     */
    public static synchronized void mark(String name) {
        if (startedAt < 0L) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        Log.i("StartupTiming", name + " step=" + (now - previousAt) + "ms total=" + (now - startedAt) + "ms");
        previousAt = now;
    }
}
