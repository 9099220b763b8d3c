/*
 * Stand-in for the MSA OAID SDK's JLibrary (com.bun.miitmdid.core) of its 1.0.10 and 1.0.13
 * layouts, which can't be had here. InitEntry readies the library; until it has run, MdidSdk and
 * the 1.0.13 form of MdidSdkHelper.InitSdk refuse with the SDK's call-error code. The app reaches
 * it only by reflection.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {
    private static volatile boolean initialized;

    public static void InitEntry(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        initialized = true;
        Log.i("MdidSdk", "JLibrary.InitEntry");
    }

    static boolean isInitialized() {
        return initialized;
    }
}
