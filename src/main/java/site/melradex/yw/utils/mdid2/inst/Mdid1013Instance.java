/*
 * Adapter for the 1.0.13 MDID layout, which keeps JLibrary and MdidSdk in com.bun.miitmdid.core
 * but has its listener and supplier types in com.bun.supplier. exist, init and getOaid run in the
 * same order as in the 1.0.10 adapter: probe the classes, call JLibrary.InitEntry with the
 * Application, then register a proxy listener through MdidSdk.InitSdk and forward the OAID to the
 * callback.
 */
package site.melradex.yw.utils.mdid2.inst;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import site.melradex.yw.utils.mdid2.Device2;
import site.melradex.yw.utils.mdid2.DeviceException;
import site.melradex.yw.utils.mdid2.ErrorType;

public class Mdid1013Instance implements Device2.GetOaidInstance {
    private final Device2 device2;

    public Mdid1013Instance(Device2 device2) {
        this.device2 = device2;
    }

    @Override
    public boolean exist(Application application) {
        // JLibrary must load together with the com.bun.supplier types. Any Throwable while loading
        // them means this generation is reported as absent.
        try {
            Class.forName("com.bun.miitmdid.core.JLibrary");
            Class.forName("com.bun.supplier.IIdentifierListener");
            Class.forName("com.bun.supplier.IdSupplier");
            Log.i("device_v2", "version: 1.0.13");
            return true;
        } catch (Throwable ignored) {
            // 缺少任一类即视为不存在
        }
        return false;
    }

    @Override
    public String mdidVersion() {
        return "1.0.13";
    }

    @Override
    public void init(Application application) throws Exception {
        // Only ClassNotFoundException is swallowed here; other reflective failures from InitEntry
        // reach the caller.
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
        // If the com.bun.supplier types fail to load, the error is reported as
        // MDID_1_0_13_NOT_EXIST.
        try {
            IIdentifierListenerCls = Class.forName("com.bun.supplier.IIdentifierListener");
            IdSupplierCls = Class.forName("com.bun.supplier.IdSupplier");
        } catch (ClassNotFoundException e) {
            //尝试1.0.13的MDID监听类失败
            Log.d("device_v2", "getDid: 未找到mdid10的库");
            throw new DeviceException(ErrorType.MDID_1_0_13_NOT_EXIST, e);
        }
        initSdkMethod = mMdidSdkCls.getDeclaredMethod("InitSdk", Context.class, IIdentifierListenerCls);
        // This proxy is defined in the current thread's context class loader, whereas the 1.0.10
        // and 1.0.25 adapters use Device's loader. The listener interface must be visible from
        // that loader or proxy creation fails.
        Object listener = Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                new Class[]{IIdentifierListenerCls},
                device2.invocationHandler(
                        (proxy, method, args) -> {
                            // On every call the supplier is read from args[1], and its getOAID
                            // result goes to the callback.
                            Object supplier = args[1];
                            String oaid = Device2.getReturnValue(IdSupplierCls, supplier, "getOAID");
                            callback.invoke(oaid);
                            return null;
                        })
        );
        Object code = initSdkMethod.invoke(mdidInstance, context, listener);
        // A null or non-Integer result from InitSdk becomes -2.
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
