/*
 * Checks whether another app is installed by asking PackageManager for its package info, and
 * launches an app through its launch intent. WxInstalled, QQInstalled, QQTimInstalled, openQQ and
 * openWx only fix the package name passed to these two methods.
 */
package com.talrivan.legend.commonlib.utils;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfoUtils {
    //判断该App是否已安装
    public static boolean apkInstalled(Application application, String packageName) {
        PackageManager manager = application.getPackageManager();
        boolean isAvailable = false;
        try {
            // A missing package makes this throw NameNotFoundException, so the catch branch, not
            // the null check, is what normally leaves the result false. On newer Android versions,
            // package visibility rules can also hide an installed app.
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_GIDS);
            if (info != null)
                isAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.print("AppInfoUtils", "当前未安装该应用");
        }
        return isAvailable;
    }

    //判断WX是否安装
    public static boolean WxInstalled(Application application) {
        return apkInstalled(application, "com.tencent.mm");
    }

    //判断QQ是否安装
    public static boolean QQInstalled(Application application) {
        return apkInstalled(application, "com.tencent.mobileqq");
    }

    //判断TIM是否安装
    public static boolean QQTimInstalled(Application application) {
        return apkInstalled(application, "com.tencent.tim");
    }

    //打开QQ
    public static boolean openQQ(Application application) {
        return openApp(application, "com.tencent.mobileqq");
    }

    //打开WX
    public static boolean openWx(Application application) {
        return openApp(application, "com.tencent.mm");
    }

    //打开某个App
    public static boolean openApp(Application application, String packageName) {
        PackageManager packageManager = application.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // Null when the package is not installed or has no launcher activity.
        if (intent == null) {
            return false;
        }

        //清空上次的flag，并赋值
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // NEW_TASK is required because the start comes from an Application context, which has no
        // activity task of its own.
        application.startActivity(intent);
        return true;
    }
}
