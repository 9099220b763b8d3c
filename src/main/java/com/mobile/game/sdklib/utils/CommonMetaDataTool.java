/*
 * Reads values from the application's manifest meta-data bundle by key, with one method for
 * strings and one for ints. Each looks up the package's ApplicationInfo with GET_META_DATA. Each
 * returns the given default when there is no meta-data, when the key is absent or when the lookup
 * throws.
 */
package com.mobile.game.sdklib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrivan.legend.commonlib.utils.LogUtil;

public class CommonMetaDataTool {

    public static String getAppMetaDataString(Context context, String key, String defaultValue) {

        // Preset to the default so every failure path below simply falls through to the return.
        String value = defaultValue;

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;

        try {

            applicationInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo.metaData != null) {
                // An entry stored under another type, such as an int, also yields defaultValue,
                // because Bundle.getString returns the default on a type mismatch.
                value = applicationInfo.metaData.getString(key, defaultValue);
            } else {
                SDKLogPrinter.print("applicationInfo = null or applicationInfo.metaData = null");
            }
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
        }

        return value;
    }

    public static int getAppMetaDataInt(Context context, String key, int defaultValue) {
        int value = defaultValue;

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;

        try {

            applicationInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo.metaData != null) {
                // Likewise, an entry stored as a string rather than an int gives defaultValue
                // here, because Bundle.getInt returns the default on a type mismatch.
                value = applicationInfo.metaData.getInt(key, defaultValue);
            } else {
                SDKLogPrinter.print("applicationInfo = null or applicationInfo.metaData = null");
            }
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
        }

        return value;
    }
}
