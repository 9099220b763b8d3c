/*
 * Detects which MDID SDK generation is bundled and reads device identifiers from it entirely
 * through reflection, so the app compiles without any of those jars. mdidInit should run first,
 * because for pre-1.0.25 SDKs it calls JLibrary.InitEntry, a step the older getDid path never
 * takes itself. getDid takes the 1.0.25 path when MainMdidSdk is present and the 1.0.10/1.0.13
 * path otherwise. Both paths build a dynamic proxy for the SDK's listener interface, pass it to
 * InitSdk and return the SDK's int code. When the SDK calls the proxy, makeResult reads OAID, VAID
 * or AAID from the supplier and feeds them to whichever listener subtypes the caller implemented.
 */
package site.melradex.yw.utils.mdid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import site.melradex.yw.utils.mdid2.DeviceException;
import site.melradex.yw.utils.mdid2.ErrorType;

/**
 * 这是一个适配MDID的Util，主要是用于判断有没有，以及切换MDID的版本获取oaid
 */
@SuppressWarnings({"all"})
public final class Device {
    /**
     * 日志标记
     */
    public static final String TAG = "DEVICE_UTIL";
    /**
     * 创建主线程Handler
     */
    public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 初始化MDID，并检测当前使用的MDID版本
     */
    public static void mdidInit(Context context) throws DeviceException {
        // The presence of MainMdidSdk is taken as the 1.0.25 SDK, and for it this method returns
        // without calling JLibrary.InitEntry.
        try {
            Class.forName("com.bun.miitmdid.core.MainMdidSdk");
            Log.i(TAG, "version: 1.0.25");
            return;
        } catch (ClassNotFoundException ignored) {
        }

        // Older generations need JLibrary.InitEntry(context) called statically (null receiver).
        // Any reflective failure here, including an exception thrown inside InitEntry, becomes a
        // DeviceException, so the version checks below never run.
        try {
            Class<?> jLibraryCls = Class.forName("com.bun.miitmdid.core.JLibrary");
            Method initEntryMethod = jLibraryCls.getDeclaredMethod("InitEntry", Context.class);
            initEntryMethod.invoke(null, context);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            //这个方法不存在，那MDID_JAR就没有意义
            throw new DeviceException(ErrorType.MAST_SELECT_ONE_MDID_AAR, e);
        }

        // Once InitEntry has succeeded, the package of the listener and supplier types separates
        // 1.0.13 (com.bun.supplier) from 1.0.10 (com.bun.miitmdid.*). The 1.0.13 names are tried
        // first.
        try {
            Class.forName("com.bun.supplier.IIdentifierListener");
            Class.forName("com.bun.supplier.IdSupplier");
            Log.i(TAG, "version: 1.0.13");
            return;
        } catch (ClassNotFoundException ignored) {
        }

        try {
            Class.forName("com.bun.miitmdid.core.IIdentifierListener");
            Class.forName("com.bun.miitmdid.supplier.IdSupplier");
            Log.i(TAG, "version: 1.0.10");
            return;
        } catch (ClassNotFoundException ignored) {
        }

        // Reached when JLibrary loaded but neither listener layout was found. This only logs, so
        // getDid's older path fails later when it looks these classes up.
        Log.i(TAG, "no select");
    }

    // The cast is needed: without it the call would resolve back to this same, more specific
    // overload and recurse forever.
    public static int getDid(Context context, MdidResultListener res) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return getDid(context, ((ResultListener) res));
    }

    // Routes on the same MainMdidSdk test as mdidInit, so both agree on the generation. The
    // returned int is whatever InitSdk returned, or -2 when it returned null or a non-Integer;
    // identifiers reach res only through the proxy callback.
    public static int getDid(Context context, ResultListener res) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        try {
            //检查jar内是否存在1.0.25的类
            Class.forName("com.bun.miitmdid.core.MainMdidSdk");
        } catch (ClassNotFoundException ignored) {
            return makeMdid10And13(context, res);
        }

        return makeMdid25(context, res);
    }

    private static int makeMdid25(Context context, ResultListener res) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        Class<?> MdidSdkHelperCls = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        Class<?> IIdentifierListenerCls = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");

        Class<?> IdSupplierCls = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");

        // The proxy implements the 1.0.25 listener interface. Its handler treats any two-argument
        // call as the result callback and takes the supplier from args[1]; any other call returns
        // null and does nothing.
        Object listener = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{IIdentifierListenerCls}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (args.length != 2) return null;
                Object supplier = args[1];

                makeResult(res, IdSupplierCls, supplier);

                return null;
            }
        });
        // InitSdk(Context, boolean, listener) is invoked on a fresh MdidSdkHelper instance, with
        // true passed as the flag.
        Method initSdkMethod = MdidSdkHelperCls.getDeclaredMethod("InitSdk", Context.class, boolean.class, IIdentifierListenerCls);
        Object mdidInstance = MdidSdkHelperCls.newInstance();
        Object code = initSdkMethod.invoke(mdidInstance, context, true, listener);
        // The Object is cast to Integer and unboxed. A non-Integer throws ClassCastException,
        // which is caught below, so callers see -2 for both a null and a wrongly typed result.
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

    // Serves both older generations. MdidSdk is loaded and instantiated first, so if it is missing
    // a ClassNotFoundException escapes before any listener lookup.
    private static int makeMdid10And13(Context context, ResultListener res) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> mMdidSdkCls = Class.forName("com.bun.miitmdid.core.MdidSdk");
        Object mdidInstance = mMdidSdkCls.newInstance();

        Class<?> IIdentifierListenerCls = null;
        Class<?> IdSupplierCls = null;
        // Tries the 1.0.13 listener and supplier names, then falls back to the 1.0.10 names. Both
        // variables stay null only when neither pair loads, and the check below turns that into a
        // NoClassDefFoundError.
        try {
            IIdentifierListenerCls = Class.forName("com.bun.supplier.IIdentifierListener");
            IdSupplierCls = Class.forName("com.bun.supplier.IdSupplier");
        } catch (ClassNotFoundException ignored) {
            //尝试1.0.13的MDID监听类失败
            Log.d(TAG, "getDid: 未找到mdid13的库");
            try {
                //只能是使用1.0.10的MDID
                IIdentifierListenerCls = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                IdSupplierCls = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
            } catch (ClassNotFoundException inner) {
                Log.d(TAG, "getDid: 未找到mdid10的库");
            }
        }
        if (IIdentifierListenerCls == null || IdSupplierCls == null) {
            throw new NoClassDefFoundError("没有找到Mdid的库");
        }

        Method initSdkMethod = mMdidSdkCls.getDeclaredMethod("InitSdk", Context.class, IIdentifierListenerCls);
        // An effectively final copy, so the anonymous handler can capture the supplier type chosen
        // in the branches above.
        final Class<?> finalIdSupplierCls = IdSupplierCls;
        Object listener = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{IIdentifierListenerCls}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Unlike the 1.0.25 handler, every call is taken as the result callback, with the
                // supplier at args[1].
                Object supplier = args[1];
                makeResult(res, finalIdSupplierCls, supplier);
                return null;
            }
        });
        Object code = initSdkMethod.invoke(mdidInstance, context, listener);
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

    // The AllResultListener branch must come first: it extends the other three, so testing
    // MdidResultListener first would deliver only the OAID. A listener that implements both
    // VaidResultListener and AaidResultListener but not AllResultListener matches the VAID branch
    // and gets only the VAID. A bare ResultListener gets nothing.
    private static void makeResult(ResultListener res, Class<?> IdSupplierCls, Object supplier) {
        if (res instanceof AllResultListener) {
            //全都是回调那就通过了，在之前是肯定拿不到，那么就 返回 null
            String oaid = getReturnValue(IdSupplierCls, supplier, "getOAID");
            String vaid = getReturnValue(IdSupplierCls, supplier, "getVAID");
            String aaid = getReturnValue(IdSupplierCls, supplier, "getAAID");
            AllResultListener listener = (AllResultListener) res;
            listener.support(oaid);
            listener.supportForVaid(vaid);
            listener.supportForAaid(aaid);
        } else if (res instanceof MdidResultListener) {
            //那么只有MDID监听类
            String oaid = getReturnValue(IdSupplierCls, supplier, "getOAID");
            MdidResultListener listener = (MdidResultListener) res;
            listener.support(oaid);
        } else if (res instanceof VaidResultListener) {
            //只有VaidResultListener
            String vaid = getReturnValue(IdSupplierCls, supplier, "getVAID");
            VaidResultListener listener = (VaidResultListener) res;
            listener.supportForVaid(vaid);
        } else if (res instanceof AaidResultListener) {
            //只有AaidResultListener
            String aaid = getReturnValue(IdSupplierCls, supplier, "getAAID");
            AaidResultListener listener = (AaidResultListener) res;
            listener.supportForAaid(aaid);
        }
    }


    // Looks up the no-argument getter declared on the supplier interface and calls it on the
    // supplier object. A reflection failure is printed and gives null, while a getter that returns
    // null becomes the string "null" through String.valueOf, so callers can receive either.
    public static String getReturnValue(Class<?> clazz, Object instance, String methodName) {

        //目的是统一返回字符串
        Object returnResult = null;
        try {
            Method getter = clazz.getDeclaredMethod(methodName);
            returnResult = getter.invoke(instance);
        } catch (IllegalAccessException
                 | IllegalArgumentException
                 | InvocationTargetException
                 | NoSuchMethodException
                 | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return String.valueOf(returnResult);
    }

    // Both worker overloads only forward to MdidWorker.instance; this one passes a newly
    // constructed MdidWorker.Config.
    public static MdidWorker worker() {
        return MdidWorker.instance(new MdidWorker.Config());
    }

    public static MdidWorker worker(MdidWorker.Config config) {
        return MdidWorker.instance(config);
    }

    /**
     * 回调接口-获取oaid
     */
    public interface MdidResultListener extends ResultListener {
        void support(String oaid);
    }

    /**
     * 回调接口-获取vaid
     */
    public interface VaidResultListener extends ResultListener {
        void supportForVaid(String vaid);
    }

    /**
     * 回调接口-获取aaid
     */
    public interface AaidResultListener extends ResultListener {
        void supportForAaid(String aaid);
    }

    /**
     * 回调接口-获取所有方法通知接口
     */
    public interface AllResultListener extends MdidResultListener, VaidResultListener, AaidResultListener {

    }

    /**
     * 空接口-回调接口基础接口
     */
    public interface ResultListener {
    }
}
