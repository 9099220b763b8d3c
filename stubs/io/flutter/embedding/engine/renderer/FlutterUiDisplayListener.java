/*
 * Stand-in for the Flutter engine's FlutterUiDisplayListener (io.flutter.embedding.engine
 * .renderer), which can't be had here. FlutterFragment calls it on a host activity that
 * implements it when the Flutter UI starts and stops being shown.
 */
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
