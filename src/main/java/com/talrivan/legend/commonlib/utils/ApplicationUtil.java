/*
 * Hands an APK to the system installer, as FlutterUtilPlugin.installApp does: a VIEW intent in a
 * new task, with read access to the content URI (from the app's FileProvider) granted.
 */
package com.talrivan.legend.commonlib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class ApplicationUtil {
    private ApplicationUtil() {
    }

    /** Returns false, after a short toast, when no installer could be started. */
    public static boolean installApk(Context context, Uri apkUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.printExceptionInfo(e);
            Toast.makeText(context, "文件解析失败", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
