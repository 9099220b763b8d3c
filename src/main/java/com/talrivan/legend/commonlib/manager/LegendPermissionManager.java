/*
 * Walks the user through storage and audio runtime permissions one at a time and reports
 * completion through OnFinishRequestListener. Callers run hasPermissionsToApply to fill
 * notGrantedPermissions, then requestPermissions, and must forward the activity's permission
 * results to onRequestPermissionsResult. A grant re-scans and asks for the next missing
 * permission. A denial shows a dialog that either asks again or, after "don't ask again", opens a
 * settings screen. The listener fires when a re-scan finds nothing missing; the settings path
 * never calls it.
 */
package com.talrivan.legend.commonlib.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/*
    处理权限申请流程
 */
public class LegendPermissionManager {
    /**
     * requestPermissions reads this list without refreshing it, so hasPermissionsToApply must run
     * first. If the list was never filled, requestPermissions reports finish at once.
     */
    public ArrayList<String> notGrantedPermissions = new ArrayList<>();

    /**
     * This order is the order permissions are asked for, since the missing list keeps it and only
     * its first entry is requested.
     */
    private final String[] allPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Pairs each permission with the text inserted into the denial dialog. Lookup compares the
     * first column with the name the system returns.
     */
    private final String[][] permissionTips = new String[][]{
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, "访问存储空间权限"},
            {Manifest.permission.RECORD_AUDIO, "访问录音权限"},
    };
    
    private final Activity activity;

    public OnFinishRequestListener onFinishRequestListener;

    public LegendPermissionManager(Activity activity, OnFinishRequestListener onFinishRequestListener) {
        this.activity = activity;
        this.onFinishRequestListener = onFinishRequestListener;
    }

    // 判断是否还有权限需要申请
    public boolean hasPermissionsToApply() {
        // Cleared first so that a permission granted since the last scan drops out.
        this.notGrantedPermissions.clear();

        for (String perm : this.allPermissions) {
            int checkResult = this.activity.checkSelfPermission(perm);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                // 该权限尚未被赋予
                this.notGrantedPermissions.add(perm);
            }
        }
        return this.notGrantedPermissions.size() > 0 ? true : false;
    }

    // 申请权限 - 需要用户同意
    public void requestPermissions() {
        if (this.notGrantedPermissions.size() > 0) {
            // 如果还有需要授权的权限 那么申请该权限
            String pmName = this.notGrantedPermissions.get(0);
            // Asks for one permission per request, always with request code 1. Results are handled
            // by position in the arrays, and that code is never checked.
            this.activity.requestPermissions(new String[]{pmName}, 1);
        } else {
            // 通知LEGEND权限申请程序已经结束
            this.onFinishRequestListener.onFinish();
        }
    }

    // 权限申请结果回调
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty or mismatched result arrays are dropped with no dialog and no listener call, so
        // the flow stays where it was.
        if ((permissions.length != grantResults.length) || grantResults.length <= 0) {
            return;
        }

        for (int i = 0; i < grantResults.length; ++i) {
            // After a denial, a false rationale check means the user chose not to be asked again,
            // giving state 1 (settings). True means a plain denial, giving state 0 (ask again).
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // 如果被拒绝, 再弹窗提醒用户
                // 寻找该权限名称的中文对应字符串
                int targetPermissionIdx = 0;
                // A permission not listed in permissionTips keeps index 0, so its dialog names the
                // storage permission.
                for (int idx = 0; idx < this.permissionTips.length; ++idx) {
                    if (permissions[i].equals(this.permissionTips[idx][0])) {
                        targetPermissionIdx = idx;
                        break;
                    }
                }
                // 该权限需要提醒用户授权
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permissions[i])) {
                    // 此时点击了拒绝 + 禁止询问
                    this.showPermissionDialog(this.permissionTips[targetPermissionIdx][1], 1);
                } else {
                    // 此时点击的是拒绝
                    this.showPermissionDialog(this.permissionTips[targetPermissionIdx][1], 0);
                }
            } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // 如果被批准，则申请下一个权限
                if (this.hasPermissionsToApply()) {
                    // Asks for the first permission still missing. For example, with storage
                    // granted and audio missing, audio is requested next, again with code 1.
                    this.requestPermissions();
                } else {
                    // 权限已经获得 或者 未收回授权权限,通知LEGEND权限申请程序已经结束
                    this.onFinishRequestListener.onFinish();
                }
            }
        }
    }


    /**
     * 在弹出窗口中指出权限
     *
     * @param permissionName 权限名称
     * @param state          0：拒绝 1：禁止询问
     */
    private void showPermissionDialog(String permissionName, final int state) {
        // The message is built from the tip text. Only a negative button is set, and its click
        // decides what happens next.
        new AlertDialog.Builder(this.activity).setTitle("权限申请").setMessage("为了能正常进行游戏, 请开启" + permissionName).setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (state == 0) {
                    // A plain denial re-scans and asks again. The denied permission is still
                    // missing and keeps its place, so with storage denied, storage is requested
                    // again.
                    if (hasPermissionsToApply()) {
                        requestPermissions();
                    } else {
                        // 通知LEGEND权限申请程序已经结束
                        onFinishRequestListener.onFinish();
                    }
                } else {
                    // This path leaves for a settings screen and does not call onFinish.
                    gotoPermissionSettings();
                }
            }
        }).show();
    }


    // 改变应用程序权限设置
    private void gotoPermissionSettings() {
        // Tries two vendor security apps by launch intent, then explicit vendor permission-editor
        // activities, and finally the platform app-details page for this package. Each failure
        // falls through to the next option.
        try {
            // A null launch intent means that package is not installed, so the next option is
            // tried. A found intent opens that app's launcher activity, not an entry for this app.
            Intent mIntent = this.activity.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
            if (mIntent != null) {
                this.activity.startActivity(mIntent);
                return;
            }

            mIntent = this.activity.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
            if (mIntent != null) {
                this.activity.startActivity(mIntent);
                return;
            }

            mIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            mIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
            mIntent.putExtra("extra_pkgname", this.activity.getPackageName());
            try {
                // Starting a component that does not exist on the device throws, and that
                // exception is what moves the chain to the next vendor.
                this.activity.startActivity(mIntent);
            } catch (Exception e) {
                mIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mIntent.putExtra("packageName", this.activity.getPackageName());

                try {
                    this.activity.startActivity(mIntent);
                } catch (Exception z) {
                    mIntent = new Intent();
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                    mIntent.setComponent(componentName);

                    try {
                        this.activity.startActivity(mIntent);
                    } catch (Exception hwe) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", this.activity.getPackageName(), null);
                        intent.setData(uri);
                        this.activity.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            // Reached only if even the app-details page cannot start, or the package manager
            // fails. The failure is printed and nothing else happens.
            e.printStackTrace();
        }
    }

    /**
     * Invoked when no listed permission is missing: from requestPermissions, from a grant result,
     * or from the plain-denial dialog.
     */
    public interface OnFinishRequestListener {
        public void onFinish();
    }
}
