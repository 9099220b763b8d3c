/*
 * Stand-in for the Flutter engine's TransparencyMode (io.flutter.embedding.android), which can't
 * be had here: whether FlutterFragment's view is opaque or lets what is behind it show through.
 */
package io.flutter.embedding.android;

public enum TransparencyMode {
    opaque,
    transparent
}
