/*
 * Stand-in for the vendor aggregator's com.hzwx.fx.sdk.core.utils.AppUtil: reads application
 * meta-data as text, so numeric values work too.
 */
package com.hzwx.fx.sdk.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AppUtil {
    private AppUtil() {
    }

    public static String getMetaData(Context context, String key, String defaultValue) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null || metaData.get(key) == null ? defaultValue : String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
