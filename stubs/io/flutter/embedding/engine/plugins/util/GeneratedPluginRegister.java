/*
 * Stand-in for the Flutter engine's GeneratedPluginRegister (io.flutter.embedding.engine.plugins
 * .util), which can't be had here. The real one calls the Flutter module's generated registrant,
 * which adds each plugin the module depends on; that module is absent, so this stand-in holds its
 * one plugin, the app's own FlutterUtilPlugin, and adds it by name as the registrant would (a
 * plugin that can't be made is logged and skipped).
 */
package io.flutter.embedding.engine.plugins.util;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class GeneratedPluginRegister {
    private static final String TAG = "GeneratedPluginsRegister";

    /** The plugins of the launcher's Flutter module. */
    private static final String[] PLUGINS = {"com.mobile.flutterutil.FlutterUtilPlugin"};

    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        for (String name : PLUGINS) {
            try {
                FlutterPlugin plugin = (FlutterPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                flutterEngine.getPlugins().add(plugin);
            } catch (Exception e) {
                Log.e(TAG, "Error registering plugin " + name, e);
            }
        }
    }
}
