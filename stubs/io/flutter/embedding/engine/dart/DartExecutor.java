/*
 * Stand-in for the Flutter engine's DartExecutor (io.flutter.embedding.engine.dart), which can't
 * be had here. It is the engine's BinaryMessenger. No Dart isolate exists in this build: "running
 * Dart" only marks the engine as started, and the run plays the Dart UI's part through the
 * methods under "The Dart side":
 *
 *   send(channel, call, result)        Dart -> Android: the call reaches the Android handler that
 *                                      a MethodChannel set on that channel name; result gets its
 *                                      answer (success, error or notImplemented).
 *   send(channel, method, arguments)   the same, answered into a returned Reply.
 *   setDartHandler(channel, handler)   Android -> Dart: MethodChannel.invokeMethod calls on that
 *                                      channel name reach handler (otherwise notImplemented).
 *
 * Values cross as the standard codec would pass them: maps and lists are copied, integers that
 * fit in 32 bits become Integer, Float becomes Double, and a value the codec can't carry throws
 * IllegalArgumentException. Each call is answered at most once: a second answer throws
 * IllegalStateException("Reply already submitted"), and an exception thrown by a handler becomes
 * the answer error("error", message, stack trace).
 */
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean executingDart;
    private volatile boolean detached;

    public boolean isExecutingDart() {
        return executingDart;
    }

    /** Starts "Dart" once; a second call is logged and ignored, as the engine does. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (detached) throw new IllegalStateException("The engine of this DartExecutor was destroyed");
        if (executingDart) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.i(TAG, "Executing Dart entrypoint: " + dartEntrypoint);
        executingDart = true;
    }

    /** Called by FlutterEngine.destroy: every handler is dropped and Dart stops. */
    public void onDetachedFromJNI() {
        synchronized (this) {
            androidHandlers.clear();
            dartHandlers.clear();
        }
        executingDart = false;
        detached = true;
    }

    // ---- BinaryMessenger: the Android side ----

    @Override
    public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            androidHandlers.remove(channel);
        } else {
            androidHandlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        if (detached) {
            // The engine is gone: the message is dropped and no answer ever comes.
            Log.w(TAG, "Tried to send a message to Dart after the engine was destroyed. Channel: " + channel);
            return;
        }
        final MethodCall copy = new MethodCall(call.method, codecCopy(call.arguments));
        final MethodChannel.Result reply = new OnceResult(callback == null ? DROP : callback);
        mainHandler.post(() -> {
            MethodChannel.MethodCallHandler dart;
            synchronized (DartExecutor.this) {
                dart = dartHandlers.get(channel);
            }
            dispatch(dart, copy, reply);
        });
    }

    // ---- The Dart side, played by the run ----

    /**
     * Sends call on channel as the Dart UI would. On the main thread it is handled at once; from
     * another thread it is posted to the main thread. result gets the Android handler's answer
     * when that handler gives it; a channel with no Android handler answers notImplemented.
     *
     * @throws IllegalStateException before executeDartEntrypoint (no Dart runs yet) or after the
     *                               engine was destroyed
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        if (detached) throw new IllegalStateException("The engine of this DartExecutor was destroyed");
        if (!executingDart) throw new IllegalStateException("Dart is not running on this engine yet");
        final MethodCall copy = new MethodCall(call.method, codecCopy(call.arguments));
        final MethodChannel.Result reply = new OnceResult(result == null ? DROP : result);
        Runnable deliver = () -> {
            MethodChannel.MethodCallHandler android;
            synchronized (DartExecutor.this) {
                android = androidHandlers.get(channel);
            }
            dispatch(android, copy, reply);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }

    /** send(channel, new MethodCall(method, arguments), reply) with a Reply that records the answer. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Sets (or, with null, removes) the Dart side's handler for the calls Android invokes on channel. */
    public synchronized void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + call.method, e);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply.error("error", e.getMessage(), trace.toString());
        }
    }

    /** Copies a value the way the standard message codec carries it between the two sides. */
    static Object codecCopy(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String
                || value instanceof Double || value instanceof Integer) {
            return value;
        } else if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        } else if (value instanceof Long) {
            long l = (Long) value;
            return l == (int) l ? Integer.valueOf((int) l) : value;
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        } else if (value instanceof int[]) {
            return ((int[]) value).clone();
        } else if (value instanceof long[]) {
            return ((long[]) value).clone();
        } else if (value instanceof double[]) {
            return ((double[]) value).clone();
        } else if (value instanceof float[]) {
            return ((float[]) value).clone();
        } else if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(codecCopy(item));
            return copy;
        } else if (value instanceof Map) {
            Map<Object, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(codecCopy(e.getKey()), codecCopy(e.getValue()));
            }
            return copy;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }

    private static final MethodChannel.Result DROP = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    /** Passes one answer on, copied as the codec would; a second answer throws. */
    private static final class OnceResult implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private final AtomicBoolean done = new AtomicBoolean();

        OnceResult(MethodChannel.Result target) {
            this.target = target;
        }

        private void claim() {
            if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
        }

        @Override
        public void success(Object result) {
            Object copy = codecCopy(result);
            claim();
            target.success(copy);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object copy = codecCopy(errorDetails);
            claim();
            target.error(errorCode, errorMessage, copy);
        }

        @Override
        public void notImplemented() {
            claim();
            target.notImplemented();
        }
    }

    /** Where the Dart side's code starts: the bundle path and the entry function. */
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        /** The app bundle's "main", as a Flutter module ships it. */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }

        @Override
        public String toString() {
            return "DartEntrypoint( bundle path: " + pathToBundle + ", function: " + dartEntrypointFunctionName + " )";
        }
    }

    /** A Result that records the one answer it gets, for the run to read. */
    public static final class Reply implements MethodChannel.Result {
        public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED }

        private volatile Kind kind;
        private volatile Object value;
        private volatile String errorCode;
        private volatile String errorMessage;
        private volatile Object errorDetails;

        /** Null until the answer has come. */
        public Kind kind() {
            return kind;
        }

        public boolean isAnswered() {
            return kind != null;
        }

        /** The success value. */
        public Object value() {
            return value;
        }

        public String errorCode() {
            return errorCode;
        }

        public String errorMessage() {
            return errorMessage;
        }

        public Object errorDetails() {
            return errorDetails;
        }

        @Override
        public void success(Object result) {
            value = result;
            kind = Kind.SUCCESS;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            kind = Kind.ERROR;
        }

        @Override
        public void notImplemented() {
            kind = Kind.NOT_IMPLEMENTED;
        }

        @Override
        public String toString() {
            if (kind == null) return "Reply(pending)";
            switch (kind) {
                case SUCCESS:
                    return "Reply(success " + value + ")";
                case ERROR:
                    return "Reply(error " + errorCode + ": " + errorMessage + ")";
                default:
                    return "Reply(notImplemented)";
            }
        }
    }
}
