/*
 * Runs Device's lookups off the main thread: getDid calls Device.mdidInit and Device.getDid on the
 * Config's executor, and every call the SDK makes on the caller's listener is posted back to the
 * main thread through Device.UI_HANDLER. A failed lookup is only logged; the listener then hears
 * nothing.
 */
package site.melradex.yw.utils.mdid;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class MdidWorker {
    private static final Executor LOOKUPS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mdid-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final Config config;

    private MdidWorker(Config config) {
        this.config = config;
    }

    public static MdidWorker instance(Config config) {
        return new MdidWorker(config);
    }

    public void getDid(Context context, Device.ResultListener res) {
        Device.ResultListener onMain = postedToMain(res);
        config.executor.execute(() -> {
            try {
                Device.mdidInit(context);
                Device.getDid(context, onMain);
            } catch (Exception | LinkageError e) {
                Log.w(Device.TAG, "getDid failed", e);
            }
        });
    }

    /** A listener of the same kinds as res whose calls reach res on the main thread. */
    private static Device.ResultListener postedToMain(Device.ResultListener res) {
        Set<Class<?>> kinds = new LinkedHashSet<>();
        for (Class<?> c = res.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (Device.ResultListener.class.isAssignableFrom(i)) kinds.add(i);
            }
        }
        kinds.add(Device.ResultListener.class);
        return (Device.ResultListener) Proxy.newProxyInstance(MdidWorker.class.getClassLoader(),
                kinds.toArray(new Class<?>[0]), (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(res, args);
                    }
                    Device.UI_HANDLER.post(() -> {
                        try {
                            method.invoke(res, args);
                        } catch (ReflectiveOperationException e) {
                            Log.w(Device.TAG, "listener failed", e);
                        }
                    });
                    return null;
                });
    }

    public static final class Config {
        /** Where the lookups run; one shared background thread unless replaced. */
        public Executor executor = LOOKUPS;

        public Config() {
        }
    }
}
