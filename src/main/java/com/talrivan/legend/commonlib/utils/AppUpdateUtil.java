/*
 * Hands an APK download to the system DownloadManager and keeps the returned id in downloadID. Any
 * failure is swallowed, so the id keeps its previous value, which is 0 before the first successful
 * enqueue.
 */
package com.talrivan.legend.commonlib.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class AppUpdateUtil {

    public static long downloadID = 0;

    // 从服务器下载APK
    public static void downLoadAPK(Context context, String downloadUrl, String title, String desc) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(downloadUrl);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            //设置该下载请求可被MediaScanner扫描到。
            request.allowScanningByMediaScanner();

            //设置在系统下载管理界面中可见。
            request.setVisibleInDownloadsUi(true);

            //下载中和下载完成后均在通知栏显示。
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // title is used below as the public directory and desc as the file name inside it;
            // neither is set as notification text.
            request.setMimeType("application/vnd.android.package-archive");

            //设置下载文件放置的地方和文件名称。
           request.setDestinationInExternalPublicDir(title, desc);

            //下载返回ID
            downloadID = downloadManager.enqueue(request);
        } catch (Exception ignored) {

        }

    }
}
