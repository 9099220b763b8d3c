/*
 * Stand-in for the vendor aggregator's com.wx.fx.core.application.WXFXSDKApplication, the host
 * Application that loads a channel plug-in. The manifest meta-data wx.fx.third.application and
 * wx.fx.third.plugin name the plug-in's Application and its AbstractPlatformInterface. The plug-in
 * Application gets this Application's base context when it is attached and runs its onCreate
 * inside this onCreate; one plug-in instance serves the process, reached through plugin().
 */
package com.wx.fx.core.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.hzwx.fx.sdk.core.plugin.AbstractPlatformInterface;

public class WXFXSDKApplication extends Application {
    private static AbstractPlatformInterface plugin;
    private Application thirdApplication;

    public static AbstractPlatformInterface plugin() {
        return plugin;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            thirdApplication = (Application) Class.forName(metaData.getString("wx.fx.third.application"))
                    .getConstructor().newInstance();
            // The plug-in Application makes attachBaseContext public for this call.
            thirdApplication.getClass().getMethod("attachBaseContext", Context.class)
                    .invoke(thirdApplication, base);
            plugin = (AbstractPlatformInterface) Class.forName(metaData.getString("wx.fx.third.plugin"))
                    .getConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("The channel plug-in named in the manifest cannot be loaded", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thirdApplication.onCreate();
        plugin.initApplication(this);
    }
}
