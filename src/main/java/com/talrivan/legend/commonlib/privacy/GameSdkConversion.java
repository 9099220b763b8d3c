/*
 * Starts a conversion step in an optional SDK at most once per process, and only once the user's
 * consent is on file. The SDK class and method are found by reflection, so a missing SDK or an SDK
 * without that method is logged and skipped instead of failing.
 */
package com.talrivan.legend.commonlib.privacy;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public final class GameSdkConversion {
    /**
     * Set before the reflective call, so an attempt that is skipped or fails is never retried in
     * the same process.
     */
    private static boolean attempted;

    private GameSdkConversion() {
    }

    public static synchronized void startAfterConsent(Context context) {
        // Returning here leaves attempted false, so a later call made after consent is saved can
        // still run.
        if (attempted || !PrivacyConsentStore.hasConsent(context)) {
            return;
        }
        attempted = true;
        StartupTiming.mark("conversion.entry_begin");
        try {
            Application application = (Application) context.getApplicationContext();
            Class<?> sdkClass = Class.forName("com.talrivan.sdk.LXGameSDK");
            Method method = sdkClass.getMethod("initializeConversionAfterConsent", Application.class);
            method.invoke(null, application);
            StartupTiming.mark("conversion.entry_returned");
        } catch (ClassNotFoundException e) {
            Log.i("StartupTiming", "conversion.skipped reason=gamesdk_absent");
        } catch (NoSuchMethodException e) {
            Log.i("StartupTiming", "conversion.skipped reason=legacy_gamesdk");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            Log.w("StartupTiming", "conversion.entry_failed error=" + e.getClass().getSimpleName());
        }
    }
}
