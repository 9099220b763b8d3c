/*
 * App-wide values: the build flags that the Application classes copy from BuildConfig, the OEM
 * channel id and permission switch that the Flutter side sends, and the installed version code.
 */
package com.talrivan.legend.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public final class AppUtil {
    public static boolean useYidun;
    public static boolean useLocalSo;
    public static String splashImageStr;
    public static String applicationID;
    public static String oemId;
    public static boolean canRequestPermission;

    private AppUtil() {
    }

    /** The installed package's version code, or 0 when the package can't be read. */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
            return 0;
        }
    }
}
