/*
 * Creates the components of the channel named by the manifest meta-data pyz.sdk.channel. init
 * binds the Activity and starts fresh settings holding that name as PLAT; initComponent then
 * builds the channel's component for a PyzSDK.TYPE_* kind, or gives null when the channel has none.
 */
package com.dordavia.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dordavia.sdk.wanxin.SDKPay;
import com.dordavia.sdk.wanxin.SDKUser;
import com.dordavia.sdk.wanxin.SDKWechat;

public final class ComponentFactory {
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private Activity activity;
    private SDKConfigData configData = new SDKConfigData();

    private ComponentFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        this.activity = activity;
        configData = new SDKConfigData();
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            configData.put("PLAT", metaData == null ? null : metaData.getString("pyz.sdk.channel"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ComponentFactory", "no application info", e);
        }
    }

    public SDKConfigData getSDKConfigData() {
        return configData;
    }

    public Object initComponent(int type) {
        if (!"wanxin".equals(configData.getString("PLAT"))) {
            return null;
        }
        switch (type) {
            case PyzSDK.TYPE_USER: return new SDKUser(activity);
            case PyzSDK.TYPE_PAY: return new SDKPay(activity);
            case PyzSDK.TYPE_WECHAT: return new SDKWechat(activity);
            default: return null;
        }
    }
}
