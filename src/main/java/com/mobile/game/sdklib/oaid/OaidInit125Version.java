/*
 * Drives the MSA OAID SDK 1.0.25 through reflection, the same flow as
 * site.melradex.yw.utils.mdid2.inst.Mdid1025Instance.getOaid: this generation needs no JLibrary
 * step, so loadJniLibs only checks that the SDK is there; callFromReflect hands
 * MdidSdkHelper.InitSdk a runtime proxy for com.bun.miitmdid.interfaces.IIdentifierListener,
 * whose OnSupport(boolean, IdSupplier) callback passes the supplier's OAID to the listener.
 */
package com.mobile.game.sdklib.oaid;

import android.content.Context;

import com.talrivan.legend.commonlib.utils.LogUtil;
import com.mobile.game.sdklib.utils.SDKLogPrinter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidInit125Version implements IOaidInitListener {
    /**
     * Set only by a successful loadJniLibs, so loadJniLibs must run before callFromReflect or no
     * OAID is ever requested.
     */
    private boolean isInit;

    @Override
    public void loadJniLibs(Context context) {
        try {
            // Class.forName throws when the SDK is not bundled; catching Throwable also covers
            // linkage errors, and in either case isInit stays false.
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            isInit = true;
            SDKLogPrinter.print("OaidInit125Version------------ sdk found");
        } catch (Throwable e) {
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit125Version------------ sdk missing", e);
        }
    }

    @Override
    public void callFromReflect(Context context, OaidHelper.OaidListener oaidListener) {
        // Without the SDK found, this logs and returns at once, and the listener is never called.
        if (!isInit) {
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit125Version------------ ",
                    new IllegalArgumentException("sdk not init!!!!!!!!"));
            return;
        }
        try {
            Class<?> listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            Class<?> idSupplierClass = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            // Looked up once, before the proxy exists, and reused by each OnSupport callback the
            // SDK makes.
            Method getOAIDMethod = idSupplierClass.getMethod("getOAID");
            // Calls other than OnSupport, or an OnSupport without a supplier, get null back and
            // reach no listener.
            Object proxy = Proxy.newProxyInstance(OaidInit125Version.class.getClassLoader(),
                    new Class<?>[]{listenerClass}, (p, method, args) -> {
                        // OnSupport(boolean isSupport, IdSupplier supplier): the supplier is second.
                        if ("OnSupport".equals(method.getName()) && args != null && args.length >= 2
                                && args[1] != null) {
                            String oaid = (String) getOAIDMethod.invoke(args[1]);
                            SDKLogPrinter.print("OaidInit125Version------------> oaid: " + oaid);
                            if (oaidListener != null) {
                                oaidListener.onOaidResult(oaid);
                            }
                        }
                        return null;
                    });
            Class<?> sdkHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            // InitSdk is static, so it is invoked with a null receiver; the proxy stands in for
            // the SDK's listener interface, which this code cannot name at compile time.
            Method initSdk = sdkHelperClass.getMethod("InitSdk", Context.class, boolean.class, listenerClass);
            initSdk.invoke(null, context, true, proxy);
        } catch (Throwable e) {
            // A missing class or method, or an exception from InitSdk (wrapped in
            // InvocationTargetException), is logged here rather than reaching the caller.
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit125Version------------", e);
        }
    }
}
