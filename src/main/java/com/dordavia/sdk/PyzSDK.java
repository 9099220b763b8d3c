/*
 * Entry point that binds the SDK to the host Activity. init stores the Activity, has
 * ComponentFactory set up its config, overlays the caller's JSON parameters on it, and then
 * initializes the user, pay and WeChat components. After that, the host forwards lifecycle events,
 * which go to the one registered IActivityListener, and components report results through onResult
 * to the IPyzSDKListener. Every forward is a no-op while its listener is unset.
 */
package com.dordavia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dordavia.sdk.components.PyzPay;
import com.dordavia.sdk.components.PyzUser;
import com.dordavia.sdk.components.PyzWechat;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PyzSDK对外接口类。
 */
public class PyzSDK {
    public static final int TYPE_USER    = 1;
    public static final int TYPE_PAY     = 2;
    public static final int TYPE_WECHAT  = 3;

    /**
     * Created lazily by getInstance and then shared for the life of the process.
     */
    private static PyzSDK instance = null;
    private Activity context;
    /**
     * Stays null until init assigns it from ComponentFactory.
     */
    private SDKConfigData developInfo; // 开发者提供的SDK参数
    private IPyzSDKListener sdkListener;
    private IActivityListener activityListener;
    private IWechatListener wechatListener;

    /** 主线程Handler */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private PyzSDK() {
    }

    public static PyzSDK getInstance() {
        if (null == instance) {
            instance = new PyzSDK();
        }
        return instance;
    }

    public void addSDKParam(String key, String value) {
        // init must have run first, since developInfo is only assigned there.
        developInfo.put(key, value);
    }

    /**
     * 获取当前应用运行上下文
     * @return 当前应用主运行Activity
     */
    public Activity getContext() {
        return context;
    }

    /**
     * 获取SDK相关参数内容，包括设置与开发者参数
     * @return 获取到的插件参数内容
     */
    public SDKConfigData getSDKParams(){
        return developInfo;
    }

    public IWechatListener getWechatListener() {
        return wechatListener;
    }

    /** @return true if the back key is handled by the SDK layer. */
    public boolean handlesBackPressed() {
        // False while no activity listener is registered.
        return activityListener != null && activityListener.handlesBackPressed();
    }

    /**
     * 初始化SDK
     * 调用渠道SDK初始化接口完成课金、用户相关初始化
     * @param context 主运行Activity的上下文
     */
    public void init(Activity context, String jsonData) {
        this.context = context;
        // The factory must be initialized before its config is read on the next line.
        ComponentFactory.getInstance().init(context);
        developInfo = ComponentFactory.getInstance().getSDKConfigData();
        try {
            JSONObject data = new JSONObject(jsonData);
            // Each top-level key of jsonData is put into developInfo as a string, so these values
            // are applied on top of the factory's config.
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                developInfo.put(key, data.getString(key));
            }
        } catch (JSONException e) {
            // On malformed JSON the error is logged, keys already put stay in place, and module
            // setup still runs.
            e.printStackTrace();
            Log.e("PyzSDK", "init error :" + e.toString());
        }
        // 各SDK模块初始化
        PyzUser.getInstance().init();
        PyzPay.getInstance().init();
        PyzWechat.getInstance().init();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != activityListener) {
            activityListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        if (null != activityListener) {
            activityListener.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (null != activityListener) {
            activityListener.onConfigurationChanged(newConfig);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (null != activityListener) {
            activityListener.onCreate(savedInstanceState);
        }
    }

    public void onDestroy() {
        if (null != activityListener) {
            activityListener.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (null != activityListener) {
            activityListener.onNewIntent(intent);
        }
    }

    public void onPause() {
        if (null != activityListener) {
            activityListener.onPause();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null != activityListener) {
            activityListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onRestart() {
        if (null != activityListener) {
            activityListener.onRestart();
        }
    }

    public void onResult(SDKCode resultCode, String message) {
        // Logged even when no SDK listener is set, in which case the result goes nowhere else.
        Log.d("PyzSDK Action Result:", "code:" + resultCode);
        if (null != sdkListener) {
            sdkListener.onResult(resultCode, message);

        }
    }

    public void onResume() {
        if (null != activityListener) {
            activityListener.onResume();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (null != activityListener) {
            activityListener.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        if (null != activityListener) {
            activityListener.onStart();
        }
    }

    public void onStop() {
        if (null != activityListener) {
            activityListener.onStop();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (null != activityListener) {
            activityListener.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * 在主线程中运行基于Activity运行SDK时需在主线程中执行的方法
     * @param runnable 需要执行的方法
     */
    public void runOnMainThread (Runnable runnable) {
        // Always posts to the main looper, so the runnable runs later even when called from the
        // main thread.
        if (mainThreadHandler != null) mainThreadHandler.post(runnable);
        else if (context != null) context.runOnUiThread(runnable);
    }

    /**
     * 设置活动监听
     * @param listener 用来监听活动生命周期的监听
     */
    public void setActivityListener(IActivityListener listener) {
        // Only one listener is kept; a new one replaces the old, and null turns forwarding off.
        this.activityListener = listener;
    }

    public void setSDKListener(IPyzSDKListener listener) {
        this.sdkListener = listener;
    }

    public void setWechatListener(IWechatListener listener) {
        wechatListener = listener;
    }
}
