/*
 * Hosts the launcher's Flutter UI and hands off to the game screen once login data is ready.
 * onCreate either sends a user without privacy consent back to the splash screen, or attaches a
 * FlutterFragment on a cached engine, registers the method channel, starts Dart, and subscribes to
 * EventBus and a local broadcast. A launch request arrives either from Flutter through
 * launchPreparedGame or from the "jumpToSTGame" broadcast. Each asks EntryLoginCoordinator to
 * prepare launch data, then starts LegendGameActivity with that data plus device and config
 * extras. Most lifecycle callbacks are forwarded to the fragment and to the coordinator's
 * IActivityListener.
 */
package com.mobile.game.acivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.talrivan.legend.commonlib.manager.LegendActivityManager;
import com.talrivan.legend.commonlib.privacy.PrivacyConsentStore;
import com.talrivan.legend.commonlib.privacy.StartupTiming;
import com.talrivan.legend.commonlib.utils.DeviceUtil;
import com.talrivan.legend.commonlib.utils.LogUtil;
import com.mobile.game.ApplicationStartup;
import com.mobile.game.core.Config;
import com.mobile.game.flutter.AndroidToFlutterMethodCall;
import com.mobile.game.flutter.FlutterUtil;
import com.mobile.game.prelogin.EntryLoginCoordinator;
import com.mobile.game.sdklib.event.DeviceEvent;
import com.mobile.game.sdklib.third.SDKEvent;
import com.mobile.game.sdklib.third.SDKManager;
import com.dordavia.sdk.IActivityListener;
import com.smarx.notchlib.NotchScreenManager;

import io.flutter.embedding.android.FlutterEngineConfigurator;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LegendMainActivity extends FragmentActivity implements FlutterEngineConfigurator, FlutterUiDisplayListener {

    private static final String TAG = "LegendMainActivity";
    private static final String FLUTTER_TAG = "launcher_flutter";
    /**
     * Created with the activity, so it exists even on the no-consent path; onDestroy always calls
     * destroy on it.
     */
    private final EntryLoginCoordinator entryLogin = new EntryLoginCoordinator(this);
    private FlutterFragment flutterFragment;
    private FlutterToGameReceiver flutterReceiver;
    /**
     * True only after EventBus registration, so onDestroy does not unregister when onCreate left
     * early for missing consent.
     */
    private boolean registered;
    private AndroidToFlutterMethodCall flutterPlugin;
    /**
     * Guards onFlutterUiDisplayed so the user-agent warmup is queued at most once per activity
     * instance.
     */
    private boolean userAgentWarmupScheduled;
    /**
     * Kept so onDestroy can remove the idle callback if the activity dies before the main looper
     * goes idle.
     */
    private MessageQueue.IdleHandler userAgentIdleHandler;

    public EntryLoginCoordinator getEntryLogin() {
        return entryLogin;
    }

    private IActivityListener entryLifecycle() {
        return entryLogin.lifecycle();
    }

    protected void onCreate(Bundle savedInstanceState) {
        StartupTiming.mark("main.onCreate_begin");
        // Without consent, super.onCreate still has to run for the Activity contract, but with
        // null so no saved fragment state is restored. The splash activity is then started in a
        // cleared task and this one finishes, skipping all registration below.
        if (!PrivacyConsentStore.hasConsent(this)) {
            super.onCreate(null);
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.mobile.game.splash.LegendSplashActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Runs before super.onCreate, so consent-gated startup is done before fragments are
        // created or restored.
        ApplicationStartup.startAfterConsent(this);
        super.onCreate(savedInstanceState);

        // After recreation the FragmentManager has already restored the fragment under this tag,
        // so reusing it avoids stacking a second Flutter view.
        flutterFragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag(FLUTTER_TAG);
        if (flutterFragment == null) {
            // The fragment renders the engine cached under "legend_engine_id" instead of creating
            // one, and destroys it together with the fragment.
            flutterFragment = FlutterFragment.withCachedEngine(FlutterUtil.kFlutterEngineId)
                    .transparencyMode(TransparencyMode.opaque)
                    .destroyEngineWithFragment(true)
                    .handleDeeplinking(false)
                    .shouldDelayFirstAndroidViewDraw(true)
                    .build();
            // commitNow attaches the fragment synchronously, so its engine is available when
            // registerFlutterPlugin reads it a few lines later.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, flutterFragment, FLUTTER_TAG)
                    .commitNow();
        }
        StartupTiming.mark("main.super_onCreate_end");

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        EventBus.getDefault().register(this);
        registered = true;
        registerFlutterPlugin();
        registerFlutterReceiver();
        LegendActivityManager.getInstance().addActivity(this);
    }

    private void registerFlutterPlugin() {
        FlutterEngine flutterEngine;
        // The cached engine is preferred; the fragment's engine is only the fallback.
        if (FlutterUtil.hasCachedEngine()) {
            flutterEngine = FlutterUtil.getCachedEngine();
        } else {
            flutterEngine = flutterFragment.getFlutterEngine();
        }
        StartupTiming.mark("flutter.channel_register_begin");
        // The channel is registered before the Dart entrypoint starts, so handlers already exist
        // when Dart code first calls into Android.
        flutterPlugin = AndroidToFlutterMethodCall.registerWith(this, Objects.requireNonNull(flutterEngine.getDartExecutor()));
        StartupTiming.mark("flutter.channel_register_end");
        // Dart is started only if the engine is not already executing, as with a cached engine
        // that was started earlier.
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            StartupTiming.mark("flutter.dart_start_begin");
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            StartupTiming.mark("flutter.dart_start_returned");
        }
    }

    @Override
    public void onFlutterUiDisplayed() {
        // The first-frame callback can fire again, for example after the view is reattached, but
        // the warmup must only be scheduled once.
        if (userAgentWarmupScheduled) {
            return;
        }
        StartupTiming.mark("flutter.first_frame");
        userAgentWarmupScheduled = true;
        Context applicationContext = getApplicationContext();
        // Captures the application context so the deferred callback keeps no reference to this
        // activity. Returning false removes the handler after its first run, and any exception is
        // only logged.
        userAgentIdleHandler = () -> {
            try {
                DeviceUtil.setWebViewUserAgent(applicationContext);
            } catch (Exception e) {
                LogUtil.printExceptionInfo(e);
            }
            return false;
        };
        Looper.myQueue().addIdleHandler(userAgentIdleHandler);
    }

    @Override
    public void onFlutterUiNoLongerDisplayed() {
    }

    private void registerFlutterReceiver() {
        flutterReceiver = new FlutterToGameReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jumpToSTGame");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(this, flutterReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(DeviceEvent deviceEvent) {
        // The emulator flag is cached on the channel object, and launchGame later reads it for the
        // "isEmulator" extra.
        flutterPlugin.isEmulator = deviceEvent.isEmulator();
        LogUtil.print(TAG, "isEmulator = " + flutterPlugin.isEmulator);
    }

    /**
     * FlutterFragment calls this on a host activity that implements FlutterEngineConfigurator.
     * Generated plugins are registered here only when no cached engine exists.
     */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        if (!FlutterUtil.hasCachedEngine()) {
            GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
        }
    }

    @Override
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (flutterFragment != null) flutterFragment.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the entry-login listener gets the save callback; the fragment saves its own state
        // through the FragmentManager.
        if (entryLifecycle() != null) entryLifecycle().onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        if (flutterFragment != null) flutterFragment.onNewIntent(intent);
        if (entryLifecycle() != null) entryLifecycle().onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Removed before teardown so a still-pending warmup does not run after the activity is
        // gone.
        if (userAgentIdleHandler != null) {
            Looper.myQueue().removeIdleHandler(userAgentIdleHandler);
            userAgentIdleHandler = null;
        }
        super.onDestroy();
        entryLogin.destroy();
        if (flutterReceiver != null) unregisterReceiver(flutterReceiver);
        flutterReceiver = null;
        if (registered) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterFragment != null) flutterFragment.onActivityResult(requestCode, resultCode, data);
        if (entryLifecycle() != null) entryLifecycle().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With no fragment, the result also never reaches the SDK manager or the entry listener.
        if (flutterFragment == null) return;
        flutterFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (entryLifecycle() != null) entryLifecycle().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUserLeaveHint() {
        if (flutterFragment != null) flutterFragment.onUserLeaveHint();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (flutterFragment != null) flutterFragment.onTrimMemory(level);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK hears about resume and pause only when a Flutter fragment exists, which holds
        // whenever onCreate got past the consent check.
        if (flutterFragment != null) SDKManager.getInstance().onActivityResume(this);
        if (entryLifecycle() != null) entryLifecycle().onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (entryLifecycle() != null) entryLifecycle().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (entryLifecycle() != null) entryLifecycle().onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (flutterFragment != null) SDKManager.getInstance().onActivityPause(this);
        if (entryLifecycle() != null) entryLifecycle().onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Unlike the other forwards, the entry listener sees the new configuration before
        // super.onConfigurationChanged.
        if (entryLifecycle() != null) entryLifecycle().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (entryLifecycle() != null) entryLifecycle().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (entryLifecycle() != null) entryLifecycle().onRestart();
    }

    @Override
    public void onBackPressed() {
        IActivityListener entryListener = entryLifecycle();
        // While a login is pending, the entry listener may claim the back press. Otherwise the
        // press goes to Flutter, or to the default handling when no fragment exists.
        if (entryLogin.isLoginPending() && entryListener != null && entryListener.handlesBackPressed()) {
            entryListener.onBackPressed();
            return;
        }
        if (flutterFragment != null) {
            flutterFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The Flutter-initiated launch replies on the channel exactly once. A failure in preparing the
     * data cancels the login, a failure in starting the game marks the launch as failed, and both
     * return the same "ENTRY_LOGIN_INVALID" error. Only on success does it answer true and then
     * call finishActivity.
     */
    public void launchPreparedGame(String flutterParam, MethodChannel.Result result) {
        String launchData;
        try {
            launchData = entryLogin.prepareRequiredLaunch(flutterParam);
        } catch (Exception ignored) {
            entryLogin.cancel();
            result.error("ENTRY_LOGIN_INVALID", "登录状态已失效或无法进入游戏，请重试", null);
            return;
        }
        try {
            launchGame(launchData);
        } catch (Exception ignored) {
            entryLogin.launchFailed();
            result.error("ENTRY_LOGIN_INVALID", "登录状态已失效或无法进入游戏，请重试", null);
            return;
        }
        result.success(true);
        LegendActivityManager.getInstance().finishActivity();
    }

    private void launchGame(String launchData) {
        SDKManager.getInstance().onEvent(this, SDKEvent.ENTER_GAME_ACTIVITY);
        // Sets the WebView user agent right away, whether or not the idle warmup has already run.
        DeviceUtil.setWebViewUserAgent(getApplicationContext());
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), "com.talrivan.legend.game.activity.LegendGameActivity");
        intent.putExtra("jsonData", launchData);
        // Carries the emulator flag most recently received through handleEvent.
        intent.putExtra("isEmulator", flutterPlugin.isEmulator);
        intent.putExtra("deviceId", DeviceUtil.getDeviceId(this));
        intent.putExtra("productCode", Config.getInstance().getProductCode());
        intent.putExtra("productKey", Config.getInstance().getProductKey());
        intent.putExtra("appId", Config.getInstance().getAppId());
        // Started with FLAG_ACTIVITY_NEW_TASK, so the game activity gets its own task rather than
        // stacking on this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** 跳转游戏：准备登录数据后启动游戏页，失败时提示重新登录。 */
    private void jumpToGame(String data, boolean isFlutterComeIn) {
        // This is the broadcast counterpart of launchPreparedGame. It uses prepareLaunch instead
        // of prepareRequiredLaunch and shows a Toast in place of a channel error, and
        // isFlutterComeIn does not affect the flow.
        String launchData;
        try {
            launchData = entryLogin.prepareLaunch(data);
        } catch (Exception ignored) {
            entryLogin.cancel();
            Toast.makeText(this, "无法进入游戏，请重新登录后重试", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            launchGame(launchData);
            // finishActivity is inside the try, so an exception from it is handled like a failed
            // launch, through launchFailed and the Toast.
            LegendActivityManager.getInstance().finishActivity();
        } catch (Exception ignored) {
            entryLogin.launchFailed();
            Toast.makeText(this, "无法进入游戏，请重新登录后重试", Toast.LENGTH_LONG).show();
        }
    }

    class FlutterToGameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only registers "jumpToSTGame", so that case is the only one handled; its
            // "jsonData" extra becomes the launch data.
            switch (action) {
                case "jumpToSTGame":
                    jumpToGame(intent.getStringExtra("jsonData"), true);
                    break;
            }
        }
    }
}
