/*
 * Runs single-permission runtime requests and routes each result to the callback registered for
 * it. requestInternal gives every request a fresh code from sRequestCode and files the callback in
 * sCallbacks. onRequestPermissionsResult, which the activity must call, looks the callback up,
 * removes it and reports granted, denied or denied forever, with a follow-up dialog for denials.
 * requestPermissionWithLogic puts the already-granted shortcut and a rationale dialog in front,
 * and openAppSettingsForResult returns through REQUEST_CODE_APP_SETTINGS.
 */
package com.talrivan.legend.commonlib.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.talrivan.legend.commonlib.utils.LogUtil;

/**
 * 权限工具类，用于简化运行时权限的检查和请求流程。
 * <p>
 * 封装了权限检查、发起系统权限请求、处理用户拒绝以及引导用户去系统设置页的逻辑。
 */
public class PermissionUtil {

    public static final int REQUEST_RECORD_PERMISSION = 100;
    public static final int REQUEST_STORAGE_PERMISSION = 101;
    /**
     * The request code given to startActivityForResult for the settings page.
     * PermissionActionHelper.handleActivityResult keys its retry on it.
     */
    public static final int REQUEST_CODE_APP_SETTINGS = 999;

    // 用于存储回调的映射
    private static final SparseArray<IPermissionCallBack> sCallbacks = new SparseArray<>();
    /**
     * The next request code, handed out in sequence from 100: the first request uses 100, the
     * second 101.
     */
    private static int sRequestCode = 100;

    /**
     * 检查指定的权限是否已授予。
     *
     * @param permission 需要检查的权限
     * @return 如果已授予则返回 true，否则返回 false
     */
    public static boolean checkPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 发起权限请求。
     *
     * @param permission  需要请求的权限
     * @param requestCode 请求代码（未使用，请求码由内部生成）
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Returns without a request when the permission is already held. Otherwise the request
        // goes out with no-op callbacks, and the requestCode argument plays no part.
        if (checkPermission(activity, permission)) {
            return;
        }
        // 使用空实现来复用内部逻辑
        requestInternal(activity, permission, new IPermissionCallBack() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onDeniedForever() {

            }
        });
    }

    /**
     * 封装了完整的权限请求逻辑，包括检查、解释和请求。
     *
     * @param permission           需要请求的权限
     * @param permissionName       解释弹窗的标题
     * @param rationale            解释请求权限原因的提示信息
     * @param deniedMessage        权限被拒绝时的提示信息（未使用）
     * @param deniedForeverMessage 权限被永久拒绝时的提示信息（未使用）
     * @param callback             回调接口，用于通知权限请求结果
     */
    public static void requestPermissionWithLogic(final Activity activity, final String permission, String permissionName, String rationale, final String deniedMessage, final String deniedForeverMessage, final IPermissionCallBack callback) {
        // An already-held permission calls onGranted synchronously on the caller's thread, with no
        // dialog.
        if (checkPermission(activity, permission)) {
            callback.onGranted();
            return;
        }

        // Typically true after an earlier plain denial, so a first-time request skips the
        // explanation and goes straight to the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The dialog is built on the UI thread. "Cancel" reports onDenied without any system
            // request, so no code is registered for it.
            activity.runOnUiThread(() ->
                    new AlertDialog.Builder(activity)
                            .setTitle(permissionName)
                            .setMessage(rationale)
                            .setPositiveButton("好的", (dialog, which) ->
                                    requestInternal(activity, permission, callback))
                            .setNegativeButton("取消", (dialog, which) -> callback.onDenied())
                            .show()
            );
        } else {
            requestInternal(activity, permission, callback);
        }
    }

    private static void requestInternal(Activity activity, String permission, IPermissionCallBack callback) {
        // Post-increment, so the code used is the old value: 100 is used and 101 is left for the
        // next call. The callback is stored before the system request so the result can find it.
        int currentCode = sRequestCode++;
        sCallbacks.put(currentCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, currentCode);
    }

    /**
     * 在 Activity 的 onRequestPermissionsResult 方法中调用此方法。
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        LogUtil.print("onRequestPermissionsResult: " + requestCode);

        IPermissionCallBack callback = sCallbacks.get(requestCode);
        if (callback == null) {
            // 这不是我们发起的请求，或者请求已经被处理
            return;
        }
        // Removed before any callback runs, so a repeated delivery of the same code is ignored and
        // each callback fires at most once.
        sCallbacks.remove(requestCode); // 处理后移除

        // Only the first entry is read, which matches the single-permission requests made here. An
        // empty result, as from a cancelled prompt, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            // After a denial, a false rationale check means the system will no longer show the
            // prompt, so the denial is treated as permanent. An interrupted prompt names no
            // permission and counts as a plain denial.
            if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                // The callback runs before the dialog is posted, so PermissionActionHelper's
                // pending retry is already set when the user taps "go to settings".
                callback.onDeniedForever();
                activity.runOnUiThread(() ->
                        new AlertDialog.Builder(activity)
                                .setTitle("权限已被禁用")
                                .setMessage("您已禁用此权限，请到“设置”页面手动开启。")
                                .setPositiveButton("去设置", (dialog, which) -> openAppSettingsForResult(activity))
                                .setNegativeButton("取消", null)
                                .show()
                );
            } else {
                callback.onDenied();
                activity.runOnUiThread(() ->
                        new AlertDialog.Builder(activity)
                                .setTitle("权限提醒")
                                .setMessage("您拒绝了权限，相关功能将无法使用。")
                                .setPositiveButton("好的", null)
                                .show()
                );
            }
        }
    }

    /**
     * 打开应用的系统设置详情页面。
     *
     * @param activity 当前的 Activity
     */
    public static void openAppSettings(Activity activity) {
        // Starts the details page without asking for a result, so nothing reaches
        // handleActivityResult. openAppSettingsForResult is the variant that leads to a retry.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void openAppSettingsForResult(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Started from the Activity, so the return reaches that activity's onActivityResult with
        // code 999.
        activity.startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
    }
}
