/*
 * Passes one activity's lifecycle callbacks to WXinSDK, but only while SDKMain reports that
 * activity as attached. Each callback first calls SDKMain.requireMainThread and then checks
 * attachment, so callbacks from a detached or replaced activity never reach WXinSDK. Back presses
 * need a second check: SDKMain must also own the activity. handlesBackPressed uses that same pair
 * of checks, so the caller consumes a back press exactly when onBackPressed would forward it.
 * onDestroy ends the chain by forwarding to WXinSDK and then releasing the activity in SDKMain.
 */
package com.dordavia.sdk.wanxin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dordavia.sdk.IActivityListener;
import com.wx.fx.core.WXinSDK;

public final class SDKActivityListener implements IActivityListener {

    /**
     * Fixed at construction, so every check and forwarded call concerns this one activity.
     */
    private final Activity activity;

    public SDKActivityListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used as the gate for all callbacks except onDestroy, which repeats the same checks inline so
     * it can wrap its work in try/finally.
     */
    private boolean active() {
        SDKMain.requireMainThread();
        return SDKMain.getInstance().isAttached(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (active()) {
            WXinSDK.getInstance().onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        if (active()) {
            WXinSDK.getInstance().onStart(activity);
        }
    }

    @Override
    public void onResume() {
        if (active()) {
            WXinSDK.getInstance().onResume(activity);
        }
    }

    @Override
    public void onPause() {
        if (active()) {
            WXinSDK.getInstance().onPause(activity);
        }
    }

    @Override
    public void onStop() {
        if (active()) {
            WXinSDK.getInstance().onStop(activity);
        }
    }

    @Override
    public void onRestart() {
        if (active()) {
            WXinSDK.getInstance().onRestart(activity);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (active()) {
            WXinSDK.getInstance().onWindowFocusChanged(activity, hasFocus);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (active()) {
            WXinSDK.getInstance().onNewIntent(activity, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (active()) {
            WXinSDK.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (active()) {
            WXinSDK.getInstance().onRequestPermissionsResult(
                    activity, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (active()) {
            WXinSDK.getInstance().onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (active()) {
            WXinSDK.getInstance().onConfigurationChanged(activity, newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // Being attached is not enough here; the activity must also be owned, the same test
        // WanxinEntryLoginAdapter applies before login and logout.
        if (active() && SDKMain.getInstance().owns(activity)) {
            WXinSDK.getInstance().onBackPressed(activity);
        }
    }

    @Override
    public boolean handlesBackPressed() {
        return active() && SDKMain.getInstance().owns(activity);
    }

    @Override
    public void onDestroy() {
        SDKMain.requireMainThread();
        // A destroy for an activity that is not attached is ignored, so neither WXinSDK nor
        // SDKMain sees it.
        if (!SDKMain.getInstance().isAttached(activity)) {
            return;
        }
        try {
            WXinSDK.getInstance().onDestroy(activity);
        } finally {
            // Runs in finally so SDKMain still releases the activity even when WXinSDK.onDestroy
            // throws.
            SDKMain.getInstance().destroy(activity);
        }
    }
}
