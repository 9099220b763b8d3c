/*
 * What the per-generation MDID adapters (mdid2.inst) share: the GetOaidInstance contract each one
 * implements, the OAID callback, where the 2.0.0 adapter gets its certificate text, whether the
 * SDK should log, and the wrapper for the adapters' proxy listeners. The wrapper answers the
 * java.lang.Object methods of a proxy itself (so logging or hashing a listener never reaches the
 * adapter's callback code) and hands every other call to the adapter's handler, whose exceptions,
 * DeviceException included, pass through unchanged.
 */
package site.melradex.yw.utils.mdid2;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationHandler;

import site.melradex.yw.utils.mdid.Device;

public class Device2 {
    public static final String TAG = "device_v2";

    private final CertContentInvoke certContentInvoke;
    private final boolean sdkLogOn;

    public Device2(CertContentInvoke certContentInvoke, boolean sdkLogOn) {
        this.certContentInvoke = certContentInvoke;
        this.sdkLogOn = sdkLogOn;
    }

    public CertContentInvoke getCertContentInvoke() {
        return certContentInvoke;
    }

    public boolean isSDKLogOn() {
        return sdkLogOn;
    }

    public InvocationHandler invocationHandler(InvocationHandler handler) {
        return (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            if (sdkLogOn) {
                Log.d(TAG, "listener call: " + method.getName());
            }
            return handler.invoke(proxy, method, args);
        };
    }

    /** The supplier getter's value as a string, or null when reflection fails (see Device). */
    public static String getReturnValue(Class<?> clazz, Object instance, String methodName) {
        return Device.getReturnValue(clazz, instance, methodName);
    }

    /** One MDID SDK generation. */
    public interface GetOaidInstance {
        boolean exist(Application application);

        String mdidVersion();

        void init(Application application) throws Exception;

        /** Starts the request and returns the SDK's code; the OAID arrives through callback. */
        int getOaid(Context context, OnOaidCallback callback) throws Exception;
    }

    public interface OnOaidCallback {
        void invoke(String oaid);
    }

    /** Supplies the 2.0.0 SDK's certificate text. */
    public interface CertContentInvoke {
        String certContent();
    }
}
