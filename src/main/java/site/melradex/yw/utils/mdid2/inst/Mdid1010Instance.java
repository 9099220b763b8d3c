/*
 * Adapter for the 1.0.10 MDID layout, used through the Device2.GetOaidInstance contract. exist
 * probes for its classes, init calls JLibrary.InitEntry with the Application, and getOaid
 * registers a proxy listener with MdidSdk.InitSdk and hands the OAID to the callback. All SDK
 * access is reflective, and the proxy's handler is wrapped by device2.invocationHandler.
 */
package site.melradex.yw.utils.mdid2.inst;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import site.melradex.yw.utils.mdid.Device;
import site.melradex.yw.utils.mdid2.Device2;
import site.melradex.yw.utils.mdid2.DeviceException;
import site.melradex.yw.utils.mdid2.ErrorType;

public class Mdid1010Instance implements Device2.GetOaidInstance {
    private final Device2 device2;

    public Mdid1010Instance(Device2 device2) {
        this.device2 = device2;
    }

    @Override
    public boolean exist(Application application) {
        // Catching Throwable makes linkage errors count as absent too. The listener and supplier
        // classes are what tell 1.0.10 apart from 1.0.13, since both have JLibrary.
        try {
            Class.forName("com.bun.miitmdid.core.JLibrary");
            Class.forName("com.bun.miitmdid.core.IIdentifierListener");
            Class.forName("com.bun.miitmdid.supplier.IdSupplier");
            Log.i("device_v2", "version: 1.0.10");
            return true;
        } catch (Throwable ignored) {
            // 缺少任一类即视为不存在
        }
        return false;
    }

    @Override
    public String mdidVersion() {
        return "1.0.10";
    }

    @Override
    public void init(Application application) throws Exception {
        // Only a missing JLibrary is swallowed. A missing InitEntry method, or an exception thrown
        // inside it, reaches the caller as a reflective exception.
        try {
            Class<?> jLibraryCls = Class.forName("com.bun.miitmdid.core.JLibrary");
            Method initEntryMethod = jLibraryCls.getDeclaredMethod("InitEntry", Context.class);
            initEntryMethod.invoke(null, application);
        } catch (ClassNotFoundException e) {
            //这个方法不存在，那MDID_JAR就没有意义
            e.printStackTrace();
        }

    }

    @Override
    public int getOaid(Context context, Device2.OnOaidCallback callback) throws Exception {
        Class<?> mMdidSdkCls = Class.forName("com.bun.miitmdid.core.MdidSdk");
        Object mdidInstance = mMdidSdkCls.newInstance();

        Class<?> IIdentifierListenerCls;
        Method initSdkMethod;
        Class<?> IdSupplierCls;
        // The listener and supplier types must be the 1.0.10 ones. If they fail to load, the error
        // becomes MDID_1_0_10_NOT_EXIST instead of a raw ClassNotFoundException.
        try {
            IIdentifierListenerCls = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
            IdSupplierCls = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
        } catch (ClassNotFoundException e) {
            //尝试1.0.10的MDID监听类失败
            Log.d("device_v2", "getDid: 未找到mdid10的库");
            throw new DeviceException(ErrorType.MDID_1_0_10_NOT_EXIST, e);
        }
        initSdkMethod = mMdidSdkCls.getDeclaredMethod("InitSdk", Context.class, IIdentifierListenerCls);
        Object listener = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{IIdentifierListenerCls}, device2.invocationHandler(
                (proxy, method, args) -> {
                    // The supplier is the callback's second argument. Its getOAID value goes to
                    // the callback as a string, or as null if reflection fails.
                    Object supplier = args[1];
                    String oaid = Device2.getReturnValue(IdSupplierCls, supplier, "getOAID");
                    callback.invoke(oaid);
                    return null;
                }
        ));
        Object code = initSdkMethod.invoke(mdidInstance, context, listener);
        // A null or non-Integer InitSdk result is reported as -2; any other result is the SDK's
        // own code.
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
