/*
 * Ties concrete permission requests to follow-up actions: a storage request that saves an image
 * once granted, and a record-audio request whose callbacks only log. Both go through
 * PermissionUtil.requestPermissionWithLogic, so the activity must forward permission results to
 * PermissionUtil.onRequestPermissionsResult. A permanent storage denial leaves a retry in
 * sPendingAction. handleActivityResult runs that retry when the activity's onActivityResult sees
 * the settings request code.
 */
package com.talrivan.legend.commonlib.permission;

import android.app.Activity;
import android.content.Intent;

import com.talrivan.legend.commonlib.utils.CommonUtil;
import com.talrivan.legend.commonlib.utils.LogUtil;

/**
 * 权限操作助手类。
 * <p>
 * 使用 {@link PermissionUtil} 来请求特定权限，
 * 并提供了一个处理从设置页面返回结果的机制。
 */
public class PermissionActionHelper {

    private static final String TAG = "PermissionActionHelper";

    /**
     * 用于存储从设置页返回后需要执行的待处理操作。
     */
    private static Runnable sPendingAction = null;

    /**
     * 请求存储权限，成功后保存图片到系统相册。
     */
    public static void saveImageToSystemMedia(final Activity activity, final String tempImagePath) {
        PermissionUtil.requestPermissionWithLogic(
                activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "存储权限申请", // 简洁的标题
                "我们需要存储权限来帮助您保存图片到手机相册。", // 简洁的消息
                "您拒绝了存储权限，无法保存图片。", // 拒绝提示
                "您已永久禁用存储权限，请前往系统设置页面开启。", // 永久拒绝提示
                new IPermissionCallBack() {
                    @Override
                    public void onGranted() {
                        LogUtil.print(TAG, "权限已授予，开始保存图片...");
                        // The save is posted to the UI thread whichever path triggered onGranted,
                        // including the synchronous already-granted shortcut. Its boolean result
                        // is only logged.
                        activity.runOnUiThread(() -> {
                            boolean success = CommonUtil.saveImageToSystemMedia(activity, tempImagePath);
                            LogUtil.print(TAG, "图片保存结果: " + success);
                        });
                    }

                    @Override
                    public void onDenied() {
                        LogUtil.print(TAG, "用户拒绝了存储权限。");
                    }

                    @Override
                    public void onDeniedForever() {
                        // sPendingAction holds a single action, so a later permanent denial
                        // replaces it. It captures the activity, keeping that activity reachable
                        // until it runs.
                        LogUtil.print(TAG, "用户永久拒绝了存储权限。");
                        // 设置一个待处理的操作，以便用户从设置页返回后可以重试
                        sPendingAction = () -> {
                            // The retry checks the permission again: if it was granted in
                            // settings, the image is saved at once; otherwise a new request goes
                            // out.
                            LogUtil.print(TAG, "从设置页返回后，重试保存操作。");
                            // 重新调用原始方法，再次检查权限并尝试保存
                            saveImageToSystemMedia(activity, tempImagePath);
                        };
                    }
                });
    }

    /**
     * 请求录音权限。
     */
    public static void requestRecordPermission(final Activity activity) {
        PermissionUtil.requestPermissionWithLogic(
                activity,
                android.Manifest.permission.RECORD_AUDIO,
                "录音权限申请",
                "为了在游戏中进行语音聊天，我们需要使用您的麦克风权限。",
                "您拒绝了录音权限，无法在游戏中进行语音聊天。",
                "您已永久禁用录音权限，请前往系统设置页面开启。",
                new IPermissionCallBack() {
                    @Override
                    public void onGranted() {
                        // Every outcome only logs. No pending action is stored, so returning from
                        // settings after this request does nothing.
                        LogUtil.print(TAG, "权限已授予，开始语音聊天...");
                    }

                    @Override
                    public void onDenied() {
                        LogUtil.print(TAG, "用户拒绝了录音权限。");
                    }

                    @Override
                    public void onDeniedForever() {
                        LogUtil.print(TAG, "用户永久拒绝了录音权限。");
                    }
                });
    }

    /**
     * 在 Activity 的 onActivityResult 中调用此方法来处理返回的逻辑。
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的 Intent
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 检查是否是从设置页面返回
        if (requestCode == PermissionUtil.REQUEST_CODE_APP_SETTINGS) {
            // resultCode and data are not read; only the request code decides.
            LogUtil.print(TAG, "从设置页面返回。");
            // 如果有待处理的操作，就执行它
            if (sPendingAction != null) {
                sPendingAction.run();
                // Cleared after running. The retry's permission result arrives later, so a new
                // permanent denial stores a fresh action after this line.
                sPendingAction = null; // 执行后清空
            }
        }
    }
}
