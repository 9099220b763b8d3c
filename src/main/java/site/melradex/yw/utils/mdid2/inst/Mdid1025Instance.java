/*
 * Adapter for the 1.0.25 MDID layout, where MdidSdkHelper.InitSdk takes an extra boolean and the
 * listener and supplier types live in com.bun.miitmdid.interfaces. No JLibrary step is needed, so
 * init does nothing, and getOaid alone builds the proxy listener and starts the SDK.
 */
package site.melradex.yw.utils.mdid2.inst;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import site.melradex.yw.utils.mdid.Device;
import site.melradex.yw.utils.mdid2.Device2;

public class Mdid1025Instance implements Device2.GetOaidInstance {
    private final Device2 device2;

    public Mdid1025Instance(Device2 device2) {
        this.device2 = device2;
    }

    @Override
    public boolean exist(Application application) {
        // All four classes must load. MainMdidSdk is the same marker that Device uses to choose
        // this generation.
        try {
            Class.forName("com.bun.miitmdid.core.MainMdidSdk");
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            return true;
        } catch (Throwable ignored) {
            // 缺少任一类即视为不存在
        }
        return false;
    }

    @Override
    public String mdidVersion() {
        return "1.0.25";
    }

    @Override
    public void init(Application application) {
    }

    @Override
    public int getOaid(Context context, Device2.OnOaidCallback callback) throws Exception {
        Class<?> MdidSdkHelperCls = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        Class<?> IIdentifierListenerCls = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");

        Class<?> IdSupplierCls = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");

        // Calls whose argument count is not two are ignored. For the result callback, the second
        // argument is the supplier whose getOAID value is passed on.
        Object listener = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{IIdentifierListenerCls}, device2.invocationHandler((proxy, method, args) -> {
            if (args.length != 2) return null;
            Object supplier = args[1];

            String oaid = Device2.getReturnValue(IdSupplierCls, supplier, "getOAID");
            callback.invoke(oaid);
            return null;
        }));
        // InitSdk is invoked on a new MdidSdkHelper instance with true as its boolean. A null or
        // non-Integer result is returned as -2.
        Method initSdkMethod = MdidSdkHelperCls.getDeclaredMethod("InitSdk", Context.class, boolean.class, IIdentifierListenerCls);
        Object mdidInstance = MdidSdkHelperCls.newInstance();
        Object code = initSdkMethod.invoke(mdidInstance, context, true, listener);
        if (code == null) {
            return -2;
        }
        try {
            return ((int) code);
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }
}
