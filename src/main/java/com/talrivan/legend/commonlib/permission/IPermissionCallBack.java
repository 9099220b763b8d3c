package com.talrivan.legend.commonlib.permission;

/**
 * 权限申请结果的回调接口。
 */
public interface IPermissionCallBack {
    /**
     * 当权限被授予时调用。
     */
    void onGranted();

    /**
     * 当权限被拒绝时调用（但用户尚未勾选"不再询问"）。
     */
    void onDenied();

    /**
     * 当权限被永久拒绝时调用（用户已勾选"不再询问"）。
     */
    void onDeniedForever();
}
