/*
 * Stand-in for the Flutter engine's MethodCall (io.flutter.plugin.common), which can't be had
 * here: a method name and its arguments, as a channel delivers them.
 */
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) throw new IllegalArgumentException("method must not be null");
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key when the arguments are a Map or a JSONObject; null when there are no
     * arguments; any other arguments throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        throw new ClassCastException();
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}
