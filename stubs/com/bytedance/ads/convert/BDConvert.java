/*
 * Stand-in for the ByteDance conversion SDK's entry point (an ad service that can't be had here).
 * init keeps the config and reports success through its lifecycle callback.
 */
package com.bytedance.ads.convert;

import android.app.Application;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    static BDConvertConfig config;

    private BDConvert() {
    }

    public static void init(Application app, BDConvertConfig config) {
        BDConvert.config = config;
        Log.i("BDConvert", "init " + app.getPackageName());
        if (config.getLifecycleCallback() != null) config.getLifecycleCallback().onInitSuccess();
    }

    /** Logs an event and answers through the callback, as the library does once it is initialised. */
    public static void send(String event, String parameters) {
        Log.i("BDConvert", "event " + event + " " + parameters);
        if (config == null) return;
        if (config.getLifecycleCallback() != null) {
            config.getLifecycleCallback().onEventSendSuccess(event, java.util.UUID.randomUUID().toString());
        }
    }
}
