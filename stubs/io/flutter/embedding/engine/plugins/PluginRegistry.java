/*
 * Stand-in for the Flutter engine's PluginRegistry (io.flutter.embedding.engine.plugins), which
 * can't be had here: the plugins attached to one engine. add attaches a plugin once per class
 * (a second one of the same class is ignored with a warning, as the engine does); removeAll
 * detaches them all, which FlutterEngine.destroy does.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

public class PluginRegistry {
    private static final String TAG = "FlutterEngineCxnRegstry";

    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(Context applicationContext, FlutterEngine engine) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, engine, engine.getDartExecutor());
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        Log.v(TAG, "Adding plugin: " + plugin.getClass().getName());
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
        List<FlutterPlugin> attached = new ArrayList<>(plugins.values());
        plugins.clear();
        for (FlutterPlugin plugin : attached) {
            plugin.onDetachedFromEngine(binding);
        }
    }
}
