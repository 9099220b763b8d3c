/*
 * Stand-in for the Flutter engine's FlutterEngine (io.flutter.embedding.engine), which can't be
 * had here. It holds a DartExecutor (the engine's messenger; see its header for how a run plays
 * the Dart UI) and the attached plugins. Like the real engine it must be made on the main thread,
 * and it registers the generated plugins when it is made. destroy detaches every plugin and stops
 * the messenger.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        plugins = new PluginRegistry(appContext, this);
        GeneratedPluginRegister.registerGeneratedPlugins(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.removeAll();
        dartExecutor.onDetachedFromJNI();
    }
}
