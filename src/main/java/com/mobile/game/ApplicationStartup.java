/*
 * Runs app startup for the Application classes, with every SDK step gated on stored privacy
 * consent. beforeCreate gives secondary processes their own WebView data directory and applies the
 * sub-package channel. initialize installs the router and, with consent, calls startAfterConsent,
 * which lifts the game SDK deferral, loads OAID libraries once, registers third-party SDKs once
 * and builds the Flutter engine. Static fields carry the resolved channel and the once-only flags
 * across repeated calls in one process. A consent screen can use deferGameSdkUntilConsent and then
 * startAfterConsent to hold this work back and resume it.
 */
package com.mobile.game;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.talrivan.legend.commonlib.bridge.GameSdkHostIds;
import com.talrivan.legend.commonlib.manager.LegendActivityManager;
import com.talrivan.legend.commonlib.privacy.GameSdkConversion;
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore;
import com.talrivan.legend.commonlib.privacy.StartupTiming;
import com.talrivan.legend.commonlib.serice.LegendRouterUtil;
import com.talrivan.legend.commonlib.utils.AbiUtil;
import com.mobile.game.acivity.LegendRouterImpl;
import com.mobile.game.core.Config;
import com.mobile.game.core.SubPackageOverride;
import com.mobile.game.flutter.FlutterUtil;
import com.mobile.game.sdklib.bugly.BuglyDelegate;
import com.mobile.game.sdklib.channel.SubPackageChannel;
import com.mobile.game.sdklib.oaid.OaidHelper;
import com.mobile.game.sdklib.third.SDKManager;

import java.lang.reflect.Method;

/**
 * Startup work shared by the Application classes.
 */
public final class ApplicationStartup {

    private static final String TAG = "ApplicationStartup";
    /**
     * Filled on the first applySubPackageChannel and reused afterwards, so the channel is looked
     * up once per process even though both beforeCreate and initialize apply it.
     */
    private static String resolvedChannel;
    private static boolean oaidLibrariesLoaded;
    private static boolean thirdSdkRegistered;

    private ApplicationStartup() {
    }

    public static void beforeCreate(@NonNull Application application) {
        beforeCreate(application, getCurrentProcessName(application));
    }

    static void beforeCreate(@NonNull Application application, @NonNull String processName) {
        Log.d(TAG, "***********Application onCreate ***************: " + processName);
        // From API 28 one WebView data directory can't be shared by several processes, so any
        // process whose name differs from the package name gets its own suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!application.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        applySubPackageChannel(application);
    }

    /**
     * Defers SDK initialisation when no consent is stored, and clears the deferral when consent
     * already exists.
     */
    public static void deferGameSdkUntilConsent(@NonNull Application application) {
        setGameSdkInitializationDeferred(!PrivacyConsentStore.hasConsent(application));
    }

    /**
     * Reaches the SDK through reflection on a static method. A missing class is ignored silently,
     * while a missing method, invocation error or linkage failure logs only the exception type.
     */
    private static void setGameSdkInitializationDeferred(boolean deferred) {
        try {
            Class<?> sdkClass = Class.forName("com.talrivan.sdk.LXGameSDK");
            Method setDeferred = sdkClass.getMethod(
                    "setInitializationDeferred", boolean.class
            );
            setDeferred.invoke(null, deferred);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | LinkageError exception) {
            Log.e(TAG, "gamesdk privacy gate unavailable: "
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * The second consent check runs startAfterConsent only after the channel ids have been
     * applied. With consent, GameSdkConversion.startAfterConsent therefore runs here and again
     * inside startAfterConsent.
     */
    public static void initialize(@NonNull Application application) {
        LegendRouterUtil.setRouter(new LegendRouterImpl());
        if (PrivacyConsentStore.hasConsent(application)) {
            StartupTiming.begin(
                    "cached_consent_startup"
            );
            GameSdkConversion.startAfterConsent(application);
        }
        applySubPackageChannel(application);
        if (PrivacyConsentStore.hasConsent(application)) {
            startAfterConsent(application);
        }
    }

    /**
     * Reloads the app config and lets getUseDouyin pick where the channel goes. NONE leaves the
     * ids alone, AGENT_ID writes the channel as the sub-agent id, and any other target writes it
     * as the sub-package id. The same value is mirrored into GameSdkHostIds with the other slot
     * null.
     */
    private static void applySubPackageChannel(@NonNull Application context) {
        Config.parseJson(context.getApplicationContext());
        if (resolvedChannel == null) {
            resolvedChannel = SubPackageChannel.getChannel(context);
        }

        SubPackageOverride.Target target = SubPackageOverride.target(
                Config.getInstance().getUseDouyin()
        );
        if (target == SubPackageOverride.Target.NONE) {
            return;
        }
        // An empty channel leaves the configured ids in place and only logs a warning.
        if (resolvedChannel.isEmpty()) {
            Log.w(TAG, "subpackage channel unavailable useDouyin="
                    + Config.getInstance().getUseDouyin()
                    + "; config.json ids kept");
            return;
        }
        if (target == SubPackageOverride.Target.AGENT_ID) {
            Config.getInstance().setSubAgentId(resolvedChannel);
            GameSdkHostIds.apply(resolvedChannel, null);
        } else {
            Config.getInstance().setSubPackageId(resolvedChannel);
            GameSdkHostIds.apply(null, resolvedChannel);
        }
    }

    /**
     * Throws IllegalStateException without consent, so callers must store consent first. Repeated
     * calls redo the conversion start, the undeferral and the engine build; only OAID loading and
     * SDK registration are guarded here to run once.
     */
    public static void startAfterConsent(@NonNull Context context) {
        if (!PrivacyConsentStore.hasConsent(context)) {
            throw new IllegalStateException(
                    "Privacy consent is required before startup"
            );
        }
        Application application =
                (Application) context.getApplicationContext();
        GameSdkConversion.startAfterConsent(application);
        setGameSdkInitializationDeferred(false);
        if (!oaidLibrariesLoaded) {
            StartupTiming.mark("oaid.load_begin");
            OaidHelper.loadJniLibs(application);
            StartupTiming.mark("oaid.load_end");
            oaidLibrariesLoaded = true;
        }
        StartupTiming.mark("sdk.register_begin");
        registerThirdSDK(application);
        StartupTiming.mark("sdk.register_end");
        FlutterUtil.buildFlutterEngine(application);
    }

    /**
     * Synchronised with a static flag, so repeated or concurrent calls register at most once.
     * Without consent it returns early and leaves the flag unset, so a call after consent can
     * still register.
     */
    public static synchronized void registerThirdSDK(
            @NonNull Application application
    ) {
        if (thirdSdkRegistered
                || !PrivacyConsentStore.hasConsent(application)) {
            return;
        }
        SDKManager.getInstance().register(
                "BuglyDelegate", new BuglyDelegate(
                        application, "YOUR_BUGLY_APP_ID"
                )
        );
        thirdSdkRegistered = true;
    }

    /**
     * Finishes every activity tracked by LegendActivityManager, then queries the APK's load ABI
     * and discards the result.
     */
    public static void finishCreate(@NonNull Application application) {
        LegendActivityManager.getInstance()
                .finishAllActivity();
        AbiUtil.getApkLoadAbiTypeString(application.getApplicationContext());
    }

    /**
     * Scans the running processes for this pid and returns its name. It returns an empty string
     * when no entry matches or when a SecurityException is caught and logged.
     */
    @NonNull
    public static String getCurrentProcessName(@NonNull Application application) {
        int pid = android.os.Process.myPid();
        String currentProcName = "";
        try {
            ActivityManager manager = (ActivityManager) application.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    currentProcName = processInfo.processName;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getCurrentProcessName: ", e);
        }
        return currentProcName;
    }
}
