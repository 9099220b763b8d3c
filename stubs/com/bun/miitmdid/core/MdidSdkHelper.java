/*
 * Stand-in for the MSA OAID SDK's MdidSdkHelper (com.bun.miitmdid.core), which can't be had here.
 * The real SDK asks the phone maker's identifier service; this stand-in is a device service that
 * derives the identifiers from the device's settings: the OAID from Settings.Secure ANDROID_ID,
 * the VAID and AAID from ANDROID_ID with the app's package name (each as a name-based UUID). A
 * device without an ANDROID_ID supplies none: the listener hears isSupport false with empty ids.
 *
 * InitSdk calls the listener before it returns, and returns 1008610 (result ready) or 1008612
 * (device not supported); 1008615 (SDK call error) when it can't run (no context or listener, or,
 * for the 1.0.13 layout, JLibrary.InitEntry not yet called). Both the 1.0.13 layout
 * (com.bun.supplier listener, after JLibrary.InitEntry) and the 1.0.25 layout
 * (com.bun.miitmdid.interfaces listener) are served. The 2.x layout (certificate, native library,
 * a listener with onSupport(IdSupplier) under the same interface name as 1.0.25's) is not. The app
 * reaches this class only by reflection.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    static final int INIT_INFO_RESULT_OK = 1008610;
    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    static final int INIT_ERROR_SDK_CALL_ERROR = 1008615;

    /** 1.0.13 layout. */
    public static int InitSdk(Context context, boolean isLogOn, com.bun.supplier.IIdentifierListener listener) {
        if (!JLibrary.isInitialized() || context == null || listener == null) return INIT_ERROR_SDK_CALL_ERROR;
        Ids ids = read(context);
        if (isLogOn) Log.d("MdidSdk", "InitSdk: supported=" + ids.supported);
        listener.OnSupport(ids.supported, ids);
        return ids.code();
    }

    /** 1.0.25 layout. */
    public static int InitSdk(Context context, boolean isLogOn, com.bun.miitmdid.interfaces.IIdentifierListener listener) {
        if (context == null || listener == null) return INIT_ERROR_SDK_CALL_ERROR;
        Ids ids = read(context);
        if (isLogOn) Log.d("MdidSdk", "InitSdk: supported=" + ids.supported);
        listener.OnSupport(ids.supported, ids);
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
    static final class Ids implements com.bun.miitmdid.supplier.IdSupplier, com.bun.supplier.IdSupplier,
            com.bun.miitmdid.interfaces.IdSupplier {
        final boolean supported;
        private final String oaid;
        private final String vaid;
        private final String aaid;

        Ids(boolean supported, String oaid, String vaid, String aaid) {
            this.supported = supported;
            this.oaid = oaid;
            this.vaid = vaid;
            this.aaid = aaid;
        }

        int code() {
            return supported ? INIT_INFO_RESULT_OK : INIT_ERROR_DEVICE_NOSUPPORT;
        }

        @Override
        public String getOAID() {
            return oaid;
        }

        @Override
        public String getVAID() {
            return vaid;
        }

        @Override
        public String getAAID() {
            return aaid;
        }
    }
}
