/*
 * Adapter for the 2.0.0 MDID layout, which needs a native library and a certificate before
 * identifiers can be read. init loads the native library. getOaid then initialises the certificate
 * from device2's CertContentInvoke until that succeeds, registers a proxy listener through the
 * static MdidSdkHelper.InitSdk, and returns the SDK's status code. For the error codes in InfoCode
 * it calls the listener itself with an empty IdSupplierImpl, so failures pass through the same
 * handler checks as a real result.
 */
package site.melradex.yw.utils.mdid2.inst;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import site.melradex.yw.utils.mdid2.Device2;
import site.melradex.yw.utils.mdid2.DeviceException;
import site.melradex.yw.utils.mdid2.ErrorType;

public class Mdid200Instance implements Device2.GetOaidInstance {
    private final Device2 device2;

    public Mdid200Instance(Device2 device2) {
        this.device2 = device2;
    }

    @Override
    public boolean exist(Application application) {
        // CertChecker and the pojo IdSupplierImpl mark this generation. getOaid also instantiates
        // IdSupplierImpl, so it has to be present.
        try {
            Class.forName("com.bun.miitmdid.core.CertChecker");
            Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            Class.forName("com.bun.miitmdid.pojo.IdSupplierImpl");
            return true;
        } catch (Throwable ignored) {
            // 缺少任一类即视为不存在
        }
        return false;
    }

    @Override
    public String mdidVersion() {
        return "2.0.0";
    }

    @Override
    public void init(Application application) {
        // System.loadLibrary throws UnsatisfiedLinkError if the native library is missing, so init
        // fails here instead of getOaid failing later.
        System.loadLibrary("msaoaidsec");
        Log.d(TAG, "init: 初始化");
    }

    /**
     * Set only from InitCert's Boolean result. When InitCert returns false the flag stays false,
     * and the next getOaid call tries the certificate again; getOaid is synchronized, so two
     * callers cannot initialise it at once.
     */
    private volatile boolean isCertInit = false;
    public static final String TAG = "mdid_2**";

    @Override
    public synchronized int getOaid(Context context, Device2.OnOaidCallback callback) throws Exception {
        Class<?> MdidSdkHelperCls = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        /** 先进行证书初始化 **/
        if (!isCertInit) {
            // A missing provider or empty certificate text aborts before any SDK call, each case
            // with its own ErrorType. InitCert is static, hence the null receiver.
            Device2.CertContentInvoke instance = device2.getCertContentInvoke();
            if (instance == null) {
                throw new DeviceException(ErrorType.MDID_2_0_0_NOT_CERT_GET_INSTANCE);
            }
            String content = instance.certContent();
            if (TextUtils.isEmpty(content)) {
                throw new DeviceException(ErrorType.MDID_2_0_0_NOT_CERT_CONTENT_EMPTY);
            }
            Method initCert = MdidSdkHelperCls.getMethod("InitCert", Context.class, String.class);
            final Object certResult = initCert.invoke(null, context, content);
            if (!(certResult instanceof Boolean)) {
                throw new DeviceException(ErrorType.MDID_2_0_0_CERT_INIT_RETURN_TYPE_ERROR);
            }
            isCertInit = (boolean) certResult;
        }
        try {
            // setGlobalTimeout is optional. It is looked up with a long parameter and called with
            // 5000; if the SDK lacks it or the call fails, the error is only logged and the
            // request continues.
            Method setGlobalTimeout = MdidSdkHelperCls.getDeclaredMethod("setGlobalTimeout", long.class);
            setGlobalTimeout.invoke(null, 5000L);
        } catch (IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException | NoSuchMethodException e) {
            Log.e(TAG, "oaid timeout: " + e.getMessage());
        }
        Class<?> IIdentifierListenerCls = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
        Class<?> IdSupplierCls = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
        Object listener = Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                new Class[]{IIdentifierListenerCls},
                device2.invocationHandler(
                        (proxy, method, args) -> {
                            // Only onSupport is accepted; any other method reaching this handler
                            // raises MDID_2_0_0_CALLBACK_INTERFACE_INVOKE_NOT_EXIST.
                            String methodName = method.getName();
                            if (!"onSupport".equals(methodName)) {
                                throw new DeviceException(ErrorType.MDID_2_0_0_CALLBACK_INTERFACE_INVOKE_NOT_EXIST, method.getName());
                            }
                            // In this layout the supplier is the first argument, not the second as
                            // in the older adapters. isSupported must return Boolean true and
                            // getOAID must return a String; otherwise a DeviceException is thrown
                            // and the callback is not called.
                            final Object supplier = args[0];

                            final Method isSupported = IdSupplierCls.getDeclaredMethod("isSupported");
                            final Object supported = isSupported.invoke(supplier);
                            if (!(supported instanceof Boolean) || !((boolean) supported)) {
                                throw new DeviceException(ErrorType.MDID_2_0_0_NOT_SUPPORT_OAID_GET);
                            }
                            final Method getOAID = IdSupplierCls.getDeclaredMethod("getOAID");
                            final Object oaid = getOAID.invoke(supplier);
                            if (!(oaid instanceof String)) {
                                throw new DeviceException(ErrorType.MDID_2_0_0_OAID_GET_RETURN_TYPE_NOT_STRING);
                            }
                            callback.invoke((String) oaid);
                            return null;
                        }));
        Method initSdkMethod = MdidSdkHelperCls.getDeclaredMethod("InitSdk", Context.class, boolean.class, IIdentifierListenerCls);
        // InitSdk is static and takes device2.isSDKLogOn() as its boolean. Any result other than
        // an Integer is an error.
        final Object result = initSdkMethod.invoke(null, context, device2.isSDKLogOn(), listener);
        if (!(result instanceof Integer)) {
            throw new DeviceException(ErrorType.MDID_2_0_0_GET_METHOD_RETURN_IS_NOT_INTEGER);
        }

        int code = ((int) result);
        // IdSupplierImpl and the onSupport method are resolved before the code is examined, so a
        // missing IdSupplierImpl fails even when InitSdk succeeded.
        Class<?> idSupplierImplClass = Class.forName("com.bun.miitmdid.pojo.IdSupplierImpl");
        Object idSupplierImpl = idSupplierImplClass.newInstance();
        Method onSupport = IIdentifierListenerCls.getDeclaredMethod("onSupport", IdSupplierCls);
        // For the five error codes the listener is invoked directly with a fresh IdSupplierImpl,
        // so the handler's isSupported and getOAID checks decide the outcome. RESULT_DELAY and
        // RESULT_OK get no manual call, so the OAID comes only from the SDK's own onSupport call,
        // and unknown codes are only logged. The code is always returned: for example, 1008612
        // logs device not supported, runs the handler on the blank supplier and returns 1008612.
        if (code == InfoCode.INIT_ERROR_CERT_ERROR) {
            Log.d(TAG, "cert not init or check not pass");
            onSupport.invoke(listener, idSupplierImpl);
        } else if (code == InfoCode.INIT_ERROR_DEVICE_NOSUPPORT) {
            Log.d(TAG, "device not supported");
            onSupport.invoke(listener, idSupplierImpl);
        } else if (code == InfoCode.INIT_ERROR_LOAD_CONFIGFILE) {
            Log.d(TAG, "failed to load config file");
            onSupport.invoke(listener, idSupplierImpl);
        } else if (code == InfoCode.INIT_ERROR_MANUFACTURER_NOSUPPORT) {
            Log.d(TAG, "manufacturer not supported");
            onSupport.invoke(listener, idSupplierImpl);
        } else if (code == InfoCode.INIT_ERROR_SDK_CALL_ERROR) {
            Log.d(TAG, "sdk call error");
            onSupport.invoke(listener, idSupplierImpl);
        } else if (code == InfoCode.INIT_INFO_RESULT_DELAY) {
            Log.d(TAG, "result delay (async)");
        } else if (code == InfoCode.INIT_INFO_RESULT_OK) {
            Log.d(TAG, "result ok (sync)");
        } else {
            Log.d(TAG, "getDeviceIds: unknown code: " + code);
        }
        return code;
    }


    /**
     * Status codes that getOaid compares with InitSdk's return value. Values outside this set are
     * logged as unknown and still returned.
     */
    public static class InfoCode {
        /**
         * 不支持的设备厂商
         **/
        public static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
        /**
         * 不支持的设备
         **/
        public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
        /**
         * 加载配置文件出错
         **/
        public static final int INIT_ERROR_LOAD_CONFIGFILE = 1008613;
        /**
         * 获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程
         **/
        public static final int INIT_INFO_RESULT_DELAY = 1008614;
        /**
         * 反射调用出错
         **/
        public static final int INIT_ERROR_SDK_CALL_ERROR = 1008615;
        /**
         * 证书未初始化或证书无效
         **/
        public static final int INIT_ERROR_CERT_ERROR = 1008616;
        /**
         * 获取信息成功，获取接口是同步的
         **/
        public static final int INIT_INFO_RESULT_OK = 1008610;
    }
}
