/*
 * Stand-in for the Flutter engine's MethodChannel (io.flutter.plugin.common), which can't be had
 * here. A named channel over a BinaryMessenger: the handler set here receives the calls that the
 * Dart side (here: the run, through DartExecutor.send) sends on this name, and invokeMethod hands a
 * call to the Dart side's handler for this name (DartExecutor.setDartHandler).
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        if (messenger == null || name == null) throw new IllegalArgumentException("messenger and name are required");
        this.messenger = messenger;
        this.name = name;
    }

    /** Replaces this channel name's Android handler on the messenger; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call to Dart; callback (may be null) gets Dart's answer later, on the main thread. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.sendToDart(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
