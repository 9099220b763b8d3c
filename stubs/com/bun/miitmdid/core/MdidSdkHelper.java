/*
 * Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid.core), which can't be had here.
 * The real SDK asks the phone maker's identifier service; this stand-in is a device service that
 * derives the identifiers from the device's settings: the OAID from Settings.Secure ANDROID_ID,
 * the VAID and AAID from ANDROID_ID with the app's package name (each as a name-based UUID). A
 * device without an ANDROID_ID supplies none.
 *
 * InitSdk returns 1008610 (result ready) or 1008612 (device not supported); 1008615 (SDK call
 * error) when it can't run (no context or listener, or, for the 1.0.13 layout, JLibrary.InitEntry
 * not yet called). The 1.0.13 layout (com.bun.supplier listener, after JLibrary.InitEntry) and the
 * 1.0.25 layout call the listener's OnSupport(isSupport, supplier) before returning, also when
 * the device supplies no ids.
 *
 * The 2.x layout shares 1.0.25's listener name and InitSdk form (see IIdentifierListener); its
 * flow starts with InitCert, which checks the app's certificate (CertChecker) and registers it for
 * the app, as the real SDK does once per process. So an app (application context) that has called
 * InitCert is served the 2.x way: InitSdk answers 1008616 (certificate error) while its certificate
 * did not pass, and otherwise calls onSupport(supplier) only with a result (1008610); for the error
 * codes the listener hears nothing, as the 2.x caller reports those itself. An app that never
 * called InitCert is served the 1.0.25 way. The app reaches this class only by reflection.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class MdidSdkHelper {
    static final int INIT_INFO_RESULT_OK = 1008610;
    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    static final int INIT_ERROR_SDK_CALL_ERROR = 1008615;
    static final int INIT_ERROR_CERT_ERROR = 1008616;

    /** Per app (application context): whether the certificate it gave InitCert passed. */
    private static final Map<Context, Boolean> CERTS = new WeakHashMap<>();

    /** 2.x layout: checks and registers the app's certificate. */
    public static boolean InitCert(Context context, String cert) {
        boolean ok = CertChecker.check(context, cert);
        if (context != null) {
            synchronized (CERTS) {
                CERTS.put(context.getApplicationContext(), ok);
            }
        }
        return ok;
    }

    /** 2.x layout: how long a request may wait; here every answer is immediate, so none waits. */
    public static void setGlobalTimeout(long millis) {
    }

    /** 1.0.13 layout. */
    public static int InitSdk(Context context, boolean isLogOn, com.bun.supplier.IIdentifierListener listener) {
        if (!JLibrary.isInitialized() || context == null || listener == null) return INIT_ERROR_SDK_CALL_ERROR;
        Ids ids = read(context);
        if (isLogOn) Log.d("MdidSdk", "InitSdk: supported=" + ids.isSupported());
        listener.OnSupport(ids.isSupported(), ids);
        return ids.code();
    }

    /** 1.0.25 layout, and 2.x after InitCert. */
    public static int InitSdk(Context context, boolean isLogOn, com.bun.miitmdid.interfaces.IIdentifierListener listener) {
        if (context == null || listener == null) return INIT_ERROR_SDK_CALL_ERROR;
        Boolean cert;
        synchronized (CERTS) {
            cert = CERTS.get(context.getApplicationContext());
        }
        if (Boolean.FALSE.equals(cert)) return INIT_ERROR_CERT_ERROR;
        Ids ids = read(context);
        if (isLogOn) Log.d("MdidSdk", "InitSdk: supported=" + ids.isSupported());
        if (cert == null) {
            listener.OnSupport(ids.isSupported(), ids);
        } else if (ids.isSupported()) {
            listener.onSupport(ids);
        }
        return ids.code();
    }

    static Ids read(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) return new Ids(false, "", "", "");
        String pkg = context.getPackageName();
        return new Ids(true, uuid("OAID|" + androidId), uuid("VAID|" + androidId + "|" + pkg), uuid("AAID|" + androidId + "|" + pkg));
    }

    private static String uuid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The identifiers of one request, in the supplier form of every served layout. */
    static final class Ids extends IdSupplierImpl implements com.bun.miitmdid.supplier.IdSupplier,
            com.bun.supplier.IdSupplier {
        Ids(boolean supported, String oaid, String vaid, String aaid) {
            super(supported, oaid, vaid, aaid);
        }

        int code() {
            return isSupported() ? INIT_INFO_RESULT_OK : INIT_ERROR_DEVICE_NOSUPPORT;
        }
    }
}
