/*
 * Application entry point that hands startup to ApplicationStartup in a fixed order. beforeCreate
 * runs before the parent onCreate, so the WebView suffix and channel ids are in place first; then
 * come initialize, a consent-gated SDK registration and finishCreate.
 */
package com.mobile.game;

import android.content.Context;
import android.content.res.Configuration;

import com.talrivan.legend.commonlib.manager.LegendActivityManager;
import com.dordavia.sdk.PyzApplication;

/**
 * <pre>
 *     公共参数的初始化以及第三方的集成
 * </pre>
 */
public class BaseApplication extends PyzApplication {
    /**
     * Set in onCreate only after super.onCreate, so getInstance returns null before then.
     */
    protected static BaseApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        ApplicationStartup.beforeCreate(
                this, getCurrentProcessName()
        );
        super.onCreate();
        instance = this;
        ApplicationStartup.initialize(this);
        registerThirdSDK();
        ApplicationStartup.finishCreate(this);
    }

    public void registerThirdSDK() {
        ApplicationStartup.registerThirdSDK(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.exitApp();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 应用程序实例
     */
    public static BaseApplication getInstance() {
        return instance;
    }


    /**
     * 退出程序
     */
    public void exitApp() {
        // Finishes tracked activities and then ends the process with status 0. If finishing
        // throws, the exception is swallowed and System.exit is skipped.
        try {
            LegendActivityManager.getInstance().finishAllActivity();
            System.exit(0);
        } catch (Exception ignored) {

        }
    }

    /**
     * 判断当前进程是否为主进程
     */
    public boolean isMainProcess() {
        // Compares the package name with the pid-matched process name, so an empty name from the
        // lookup makes this false.
        return getApplicationContext().getPackageName().equals(getCurrentProcessName());
    }

    /**
     * 获取当前进程名
     */
    public String getCurrentProcessName() {
        return ApplicationStartup.getCurrentProcessName(this);
    }
}
