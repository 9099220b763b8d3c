/*
 * Holds the third-party SDK delegates by name and forwards to each, in registration order, the
 * launcher's server data, the start request, the app's events and the activity lifecycle. Calls
 * come from the main thread and, for the game's reports, from the engine's thread, so the list is
 * copied under a lock before each dispatch. A delegate that throws is logged and skipped, so it
 * neither stops the others nor reaches the caller.
 */
package com.mobile.game.sdklib.third;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.talrivan.legend.commonlib.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class SDKManager {
    private static final String TAG = "SDKManager";
    private static final SDKManager INSTANCE = new SDKManager();

    private final Map<String, SDKDelegate> delegates = new LinkedHashMap<>();

    private SDKManager() {
    }

    public static SDKManager getInstance() {
        return INSTANCE;
    }

    /** A second delegate under the same name replaces the first. */
    public synchronized void register(String name, SDKDelegate delegate) {
        delegates.put(name, delegate);
    }

    public void withGameServerData(String gameGroupId, int gameServerId, int gameAgentId) {
        dispatch("withGameServerData", d -> d.onGameServerData(gameGroupId, gameServerId, gameAgentId));
    }

    public void startInit(Activity activity) {
        dispatch("startInit", d -> d.startInit(activity));
    }

    public void onEvent(Context context, SDKEvent event, String... args) {
        dispatch("onEvent " + event, d -> d.onEvent(context, event, args));
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        dispatch("onActivityCreate", d -> d.onActivityCreate(activity, savedInstanceState));
    }

    public void onActivityStart(Activity activity) {
        dispatch("onActivityStart", d -> d.onActivityStart(activity));
    }

    public void onActivityResume(Activity activity) {
        dispatch("onActivityResume", d -> d.onActivityResume(activity));
    }

    public void onActivityPause(Activity activity) {
        dispatch("onActivityPause", d -> d.onActivityPause(activity));
    }

    public void onActivityStop(Activity activity) {
        dispatch("onActivityStop", d -> d.onActivityStop(activity));
    }

    public void onActivityDestroy(Activity activity) {
        dispatch("onActivityDestroy", d -> d.onActivityDestroy(activity));
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult",
                d -> d.onRequestPermissionsResult(activity, requestCode, permissions, grantResults));
    }

    private void dispatch(String what, Consumer<SDKDelegate> call) {
        List<Map.Entry<String, SDKDelegate>> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(delegates.entrySet());
        }
        for (Map.Entry<String, SDKDelegate> entry : snapshot) {
            try {
                call.accept(entry.getValue());
            } catch (Exception e) {
                LogUtil.printExceptionInfo(TAG, entry.getKey() + " failed in " + what, e);
            }
        }
    }
}
