/*
 * Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common), which can't be had
 * here. The real one carries encoded messages between Android and the Dart isolate; with no Dart
 * UI in this build, the engine's DartExecutor carries method calls as objects, copied the way the
 * standard codec would pass them. Only MethodChannel talks to it.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Installs (or, with null, removes) the Android handler for calls that Dart sends on channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Android to Dart: delivers call to the Dart side's handler for channel, later on the main
     * thread, and passes its answer to callback (which may be null). With no Dart handler on that
     * channel the answer is notImplemented, as a missing Dart handler gives.
     */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback);
}
