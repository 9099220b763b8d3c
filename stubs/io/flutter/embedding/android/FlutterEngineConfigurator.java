/*
 * Stand-in for the Flutter engine's FlutterEngineConfigurator (io.flutter.embedding.android),
 * which can't be had here. FlutterFragment calls it on a host activity that implements it: when
 * it attaches to its engine and when it lets go of it.
 */
package io.flutter.embedding.android;

import io.flutter.embedding.engine.FlutterEngine;

public interface FlutterEngineConfigurator {
    void configureFlutterEngine(FlutterEngine flutterEngine);

    void cleanUpFlutterEngine(FlutterEngine flutterEngine);
}
