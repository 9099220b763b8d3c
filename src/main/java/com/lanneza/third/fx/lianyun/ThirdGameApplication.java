/*
 * Starts the Talrivan SDK when the process creates its Application, reading the app id and secret
 * from manifest meta-data. It records the single outcome of initialization in static state and
 * passes it to observers, whether they register before or after completion. It also registers
 * itself as the SDK listener and forwards login and logout events to whatever listener
 * setSdkListener installed, dropping them when none is set. INIT_OBSERVERS is the lock for all
 * initialization state.
 */
package com.lanneza.third.fx.lianyun;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.talrivan.sdk.LXGameSDK;
import com.talrivan.sdk.api.Callback;
import com.talrivan.sdk.api.InitResult;
import com.talrivan.sdk.api.LoginResult;
import com.talrivan.sdk.api.LogoutReason;
import com.talrivan.sdk.api.SdkConfig;
import com.talrivan.sdk.api.SdkError;
import com.talrivan.sdk.api.SdkListener;

import java.util.ArrayList;
import java.util.List;

public class ThirdGameApplication extends Application implements SdkListener {

    private static final String TAG = "fx-third-talrivan";

    private static final String META_APP_ID = "LX_APP_ID";
    private static final String META_APP_SECRET = "LX_APP_SECRET";

    /**
     * Holds observers only while the state is PENDING. Its monitor also guards initState and
     * initError.
     */
    private static final List<InitObserver> INIT_OBSERVERS = new ArrayList<>();

    /**
     * Volatile so a listener set on one thread is seen by SDK callbacks on another. Each
     * forwarding method reads it once into a local so a concurrent change cannot fall between the
     * null check and the call.
     */
    private static volatile SdkListener sdkListener;

    /**
     * Written only inside the INIT_OBSERVERS lock.
     */
    private static InitState initState = InitState.PENDING;

    private static String initError = "";

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.w(TAG, "Application attachBaseContext");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Application onCreate");
        initializeTalrivanSdk();
    }

    private void initializeTalrivanSdk() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(
                    getPackageName(),
                    PackageManager.GET_META_DATA
            );
            Bundle metaData = applicationInfo.metaData;
            // Gives -1 when the key is missing or unreadable.
            int appId = readInt(metaData, META_APP_ID);
            String appSecret = metaData == null ? null : metaData.getString(META_APP_SECRET);

            SdkConfig config = new SdkConfig.Builder()
                    .setAppId(appId)
                    .setAppSecret(appSecret == null ? "" : appSecret)
                    .build();
            // The process's real Application is the context, so the SDK sees its activities; this
            // object is the SdkListener, and the init outcome arrives through the callback.
            LXGameSDK.initialize((Application) getApplicationContext(), config, this, new Callback<InitResult>() {
                @Override
                public void onSuccess(InitResult result) {
                    // A null result and a result that is not ready both count as failure.
                    if (result != null && result.getReady()) {
                        completeInitialization(true, "");
                    } else {
                        completeInitialization(false, "SDK returned an unready state");
                    }
                }

                @Override
                public void onFailure(SdkError error) {
                    completeInitialization(false, errorMessage(error));
                }
            });
        } catch (Exception error) {
            // Any exception here, whether from reading meta-data or from initialize, is reported
            // as failure. A null message becomes "".
            Log.e(TAG, "Failed to read Talrivan SDK configuration", error);
            completeInitialization(false, error.getMessage());
        }
    }

    /**
     * Meta-data may hold a typed number or a string. An integer 12345 or the string "12345" gives
     * 12345, while "abc" gives -1.
     */
    private static int readInt(Bundle metaData, String key) {
        if (metaData == null || !metaData.containsKey(key)) {
            return -1;
        }

        Object value = metaData.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * State is read and the observer queued under one lock, so a result published at the same time
     * is either seen here or delivered later to the queued observer. Immediate notification runs
     * on the caller's thread, outside the lock.
     */
    static void observeInitialization(InitObserver observer) {
        InitState currentState;
        String currentError;
        synchronized (INIT_OBSERVERS) {
            currentState = initState;
            currentError = initError;
            if (currentState == InitState.PENDING) {
                INIT_OBSERVERS.add(observer);
                return;
            }
        }

        if (currentState == InitState.SUCCESS) {
            observer.onSuccess();
        } else {
            observer.onFailure(currentError);
        }
    }

    static void setSdkListener(SdkListener listener) {
        sdkListener = listener;
    }

    /**
     * Observers are copied and cleared under the lock, then notified outside it. Each queued
     * observer is notified once, and an observer may call observeInitialization without blocking
     * on the lock.
     */
    private static void completeInitialization(boolean success, String message) {
        List<InitObserver> observers;
        synchronized (INIT_OBSERVERS) {
            initState = success ? InitState.SUCCESS : InitState.FAILURE;
            initError = message == null ? "" : message;
            observers = new ArrayList<>(INIT_OBSERVERS);
            INIT_OBSERVERS.clear();
        }

        if (success) {
            Log.i(TAG, "Talrivan SDK initialized");
            for (InitObserver observer : observers) {
                observer.onSuccess();
            }
        } else {
            Log.e(TAG, "Talrivan SDK initialization failed: " + initError);
            for (InitObserver observer : observers) {
                observer.onFailure(initError);
            }
        }
    }

    /**
     * The message has the form "code: message".
     */
    private static String errorMessage(SdkError error) {
        return error == null ? "unknown error" : error.getCode() + ": " + error.getMessage();
    }

    @Override
    public void onLoginSuccess(LoginResult result) {
        // Read once so the check and the call use the same listener.
        SdkListener listener = sdkListener;
        if (listener != null) {
            listener.onLoginSuccess(result);
        }
    }

    @Override
    public void onLoginFailure(SdkError error) {
        SdkListener listener = sdkListener;
        if (listener != null) {
            listener.onLoginFailure(error);
        }
    }

    @Override
    public void onLoginCancelled() {
        SdkListener listener = sdkListener;
        if (listener != null) {
            listener.onLoginCancelled();
        }
    }

    @Override
    public void onLogout(LogoutReason reason) {
        SdkListener listener = sdkListener;
        if (listener != null) {
            listener.onLogout(reason);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "Application onConfigurationChanged");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.w(TAG, "Application onTerminate");
    }

    /**
     * Receives either onSuccess or onFailure with the recorded error text.
     */
    interface InitObserver {
        void onSuccess();

        void onFailure(String error);
    }

    private enum InitState {
        PENDING,
        SUCCESS,
        FAILURE
    }
}
