/*
 * Drives an OAID SDK entirely through reflection, for the com.bun.supplier package layout.
 * loadJniLibs calls JLibrary.InitEntry and marks the instance ready; callFromReflect then builds a
 * dynamic proxy for IIdentifierListener and hands it to MdidSdkHelper.InitSdk. The proxy reacts to
 * OnSupport by calling getOAID on the supplier argument and forwarding the string to the given
 * listener. Nothing here needs the SDK at compile time, so a missing class only shows up as a
 * printed exception.
 */
package com.mobile.game.sdklib.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.talrivan.legend.commonlib.utils.LogUtil;
import com.mobile.game.sdklib.utils.SDKLogPrinter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidInit113Version implements IOaidInitListener{
    /**
     * Set only when InitEntry returns without throwing; callFromReflect refuses to proceed while
     * it is false.
     */
    private boolean isInit;
    @Override
    public void loadJniLibs(Context context) {
        try {
            Class<?> jLibraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            Method initEntry = jLibraryClass.getMethod("InitEntry", Context.class);
            initEntry.invoke(null, context);
            isInit = true;
            SDKLogPrinter.print("OaidInit13Version------------" +" jni load success~~~~~");
        } catch (Exception e) {
            SDKLogPrinter.print("OaidInit13Version------------" +" jni load failed~~~~~");
            e.printStackTrace();
        }
    }

    @Override
    public void callFromReflect(Context context, OaidHelper.OaidListener oaidListener) {
        if (!isInit) {
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit13Version------------ ",
                    new IllegalArgumentException("sdk not init!!!!!!!!"));
            return;
        }
        SDKLogPrinter.print("OaidInit------------ ");
        try {
            // 反射机制
            Class<?> iIdentifierListenerClass = Class.forName("com.bun.supplier.IIdentifierListener");
            Class<?> idSupplierClass = Class.forName("com.bun.supplier.IdSupplier");
            Method getOAIDMethod = idSupplierClass.getMethod("getOAID");
            // The proxy lets this class implement an interface that exists only at runtime; calls
            // to any method other than OnSupport do nothing and return null.
            Object proxy = Proxy.newProxyInstance(OaidInit113Version.class.getClassLoader(), new Class[]{iIdentifierListenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (TextUtils.equals(method.getName(), "OnSupport") && args.length >= 2) {
                        Object idSupplier = args[1];
                        if (idSupplier == null) {
                            SDKLogPrinter.print("OaidInit13Version------------> idSupplier is null");
                            return null;
                        }
                        String oaid = (String) getOAIDMethod.invoke(idSupplier);
                        SDKLogPrinter.print("OaidInit13Version------------" + oaid);
                        if (oaidListener != null) {
                            oaidListener.onOaidResult(oaid);
                        }
                    }
                    return null;
                }
            });
            Class<?> sdkHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Method initSdk = sdkHelperClass.getMethod("InitSdk", Context.class, boolean.class, iIdentifierListenerClass);
            // The OAID does not come back as InitSdk's return value; it arrives later through the
            // proxy's OnSupport callback.
            initSdk.invoke(null, context, true, proxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
