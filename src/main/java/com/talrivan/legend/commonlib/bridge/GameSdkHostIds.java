/*
 * The class and method are looked up again on every call, with nothing cached. Only the two
 * missing-class and missing-method cases get an info log. Other reflective, linkage and runtime
 * failures are logged as warnings and never reach the caller, while other Errors still propagate.
 */
package com.talrivan.legend.commonlib.bridge;

import android.util.Log;

/**
 * Calls gamesdk's {@code setHostIds(String,String)} reflectively, so commonlib
 * has no compile-time dependency on gamesdk. When gamesdk or the method is
 * missing, only a log line is written.
 */
public final class GameSdkHostIds {

    private static final String TAG = "GameSdkHostIds";

    private GameSdkHostIds() {
    }

    /** Forwards the given pair to gamesdk's setHostIds. */
    public static void apply(String subAgentId, String subPackageId) {
        try {
            Class<?> sdk = Class.forName("com.talrivan.sdk.LXGameSDK");
            // A null receiver means setHostIds must be static. An exception thrown inside it
            // arrives wrapped as InvocationTargetException and lands in the last catch.
            sdk.getMethod("setHostIds", String.class, String.class)
                    .invoke(null, subAgentId, subPackageId);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "gamesdk absent; host ids not forwarded");
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "gamesdk without setHostIds; host ids not forwarded");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Only the exception's simple class name is logged, without its message or stack.
            Log.w(TAG, "gamesdk host ids failed: " + e.getClass().getSimpleName());
        }
    }
}
