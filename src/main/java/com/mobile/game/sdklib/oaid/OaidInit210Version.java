/*
 * Drives the OAID SDK under com.bun.miitmdid.interfaces through reflection, after loading the
 * msaoaidsec native library. callFromReflect needs loadJniLibs to have succeeded and needs
 * certificate text read from an asset named after the package. It then registers that certificate
 * once with MdidSdkHelper.InitCert before calling InitSdk with a runtime proxy for
 * IIdentifierListener. The OAID is delivered asynchronously to the listener passed in, and a
 * failed certificate check reports an empty string instead.
 */
package com.mobile.game.sdklib.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.talrivan.legend.commonlib.utils.LogUtil;
import com.mobile.game.sdklib.utils.SDKLogPrinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidInit210Version implements IOaidInitListener{
    private boolean isInit;
    /**
     * Formatted with the package name, so for package com.example.game the asset looked for is
     * com.example.game.cert.pem.
     */
    private static final String DEFAULT_PEM_NAME = "%s.cert.pem";
    /**
     * Remembers a successful InitCert so later requests skip registering the certificate again;
     * after a failed attempt it stays false and InitCert is retried on the next call.
     */
    private boolean isCertInit;
    @Override
    public void loadJniLibs(Context context) {
        try {
            System.loadLibrary("msaoaidsec");
            isInit = true;
            SDKLogPrinter.print("OaidInit210Version------------" +" jni load success~~~~~");
        } catch (Throwable e) {
            SDKLogPrinter.print("OaidInit210Version------------" +" jni load failed~~~~~");
            LogUtil.printExceptionInfo(e);
        }
    }

    @Override
    public void callFromReflect(Context context, OaidHelper.OaidListener oaidListener) {
        if (!isInit) {
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit210Version------------ ",
                    new IllegalArgumentException("sdk not init!!!!!!!!"));
            return;
        }
        String pem = loadPemFromAssetFile(context);
        if (TextUtils.isEmpty(pem)) {
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit210Version------------ ",
                    new IllegalArgumentException("pem text is empty! please check assets file: "
                            + String.format(DEFAULT_PEM_NAME, context.getPackageName())));
            return;
        }
        try {
            Class<?> sdkHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            boolean cert = isCertInit;
            if (!cert) {
                Method initCert = sdkHelperClass.getMethod("InitCert", Context.class, String.class);
                try {
                    Object certResult = initCert.invoke(null, context, pem);
                    // A null or non-Boolean return leaves cert false, which the check below treats
                    // as failure.
                    if (certResult instanceof Boolean) {
                        cert = (boolean) certResult;
                    }
                    isCertInit = cert;
                    if (!cert) {
                        SDKLogPrinter.print("InitCert FAILED! Aborting InitSdk");
                        if (oaidListener != null) {
                            oaidListener.onOaidResult("");
                        }
                        return;
                    }
                } catch (Error e) {
                    LogUtil.printExceptionInfo("xmb-sdk", "OaidInit210Version------------", e);
                }
            }
            Class<?> iIdentifierListenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            Class<?> idSupplierClass = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            Method getOAIDMethod = idSupplierClass.getMethod("getOAID");
            Object proxy = Proxy.newProxyInstance(OaidInit210Version.class.getClassLoader(), new Class[]{iIdentifierListenerClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (TextUtils.equals(method.getName(), "onSupport") && args.length >=1) {
                        // In this SDK the supplier is the first callback argument.
                        Object idSupplier = args[0];
                        if (idSupplier == null) {
                            SDKLogPrinter.print("OaidInit210Version------------> idSupplier is null");
                            return null;
                        }
                        String oaid = (String) getOAIDMethod.invoke(idSupplier);
                        SDKLogPrinter.print("OaidInit210Version------------> oaid: " + oaid);
                        if (oaidListener != null) {
                            oaidListener.onOaidResult(oaid);
                        }
                    } else {
                        // Any other method called on the proxy lands here and is only logged.
                        SDKLogPrinter.print("OaidInit210Version------------> onSupport method is error");
                    }
                    return null;
                }
            });

            Method initSdk = sdkHelperClass.getMethod("InitSdk", Context.class, boolean.class, iIdentifierListenerClass);
            initSdk.invoke(null, context, true, proxy);
        } catch (Throwable e) {
            LogUtil.printExceptionInfo("xmb-sdk", "OaidInit210Version------------", e);
        }
    }

    /**
     * Reads the whole asset as text, appending '\n' after every line, so line breaks are kept and
     * the result ends with a newline. A missing file or read error yields "", which
     * callFromReflect treats as no certificate.
     */
    private String loadPemFromAssetFile(Context context) {
        // open pem
        String pemName = String.format(DEFAULT_PEM_NAME, context.getPackageName());
        SDKLogPrinter.print("OaidInit210Version------------" +" open pem:" + pemName);
        try (InputStream is = context.getAssets().open(pemName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            LogUtil.printExceptionInfo(e);
        }
        return "";
    }
}
