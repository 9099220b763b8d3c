/*
 * Bugly crash reporting as an SDKManager delegate. It is registered once consent is stored and
 * starts Bugly on startInit, under the app id it was built with. The channel (BUGLY_SET_CHANNEL,
 * or BUGLY_SET_DATA with the version shown to the player) and the launcher's server data go into
 * the reports: those that arrive before the start are kept and applied by it. BUGLY_TEST_CRASH
 * throws Bugly's test crash on the main thread, where nothing catches it.
 */
package com.mobile.game.sdklib.bugly;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrivan.legend.BuildConfig;
import com.mobile.game.sdklib.third.SDKDelegate;
import com.mobile.game.sdklib.third.SDKEvent;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyDelegate extends SDKDelegate {
    private final Application application;
    private final String appId;
    private boolean started;
    private String channel;
    private String version;
    private String gameGroupId;
    private int gameServerId;
    private int gameAgentId;

    public BuglyDelegate(Application application, String appId) {
        this.application = application;
        this.appId = appId;
    }

    @Override
    public synchronized void startInit(Activity activity) {
        if (started) {
            return;
        }
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        if (channel != null) {
            strategy.setAppChannel(channel);
        }
        if (version != null) {
            strategy.setAppVersion(version);
        }
        CrashReport.initCrashReport(application, appId, BuildConfig.DEBUG, strategy);
        started = true;
        if (gameGroupId != null) {
            putServerData();
        }
    }

    @Override
    public synchronized void onGameServerData(String gameGroupId, int gameServerId, int gameAgentId) {
        this.gameGroupId = gameGroupId;
        this.gameServerId = gameServerId;
        this.gameAgentId = gameAgentId;
        if (started) {
            putServerData();
        }
    }

    @Override
    public synchronized void onEvent(Context context, SDKEvent event, String... args) {
        switch (event) {
            case BUGLY_SET_CHANNEL:
                if (args.length > 0) {
                    setChannel(context, args[0]);
                }
                break;
            case BUGLY_SET_DATA:
                if (args.length > 0) {
                    setChannel(context, args[0]);
                }
                if (args.length > 1) {
                    version = args[1];
                    if (started) {
                        CrashReport.setAppVersion(context, version);
                    }
                }
                break;
            case BUGLY_TEST_CRASH:
                new Handler(Looper.getMainLooper()).post(CrashReport::testJavaCrash);
                break;
            default:
                break;
        }
    }

    private void setChannel(Context context, String value) {
        channel = value;
        if (started) {
            CrashReport.setAppChannel(context, value);
        }
    }

    private void putServerData() {
        CrashReport.putUserData(application, "gameGroupId", gameGroupId);
        CrashReport.putUserData(application, "gameServerId", String.valueOf(gameServerId));
        CrashReport.putUserData(application, "gameAgentId", String.valueOf(gameAgentId));
    }
}
