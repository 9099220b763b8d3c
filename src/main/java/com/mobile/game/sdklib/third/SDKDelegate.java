/*
 * Base of the third-party SDK delegates that SDKManager holds. Each callback does nothing here; a
 * delegate overrides the ones its SDK needs.
 */
package com.mobile.game.sdklib.third;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class SDKDelegate {
    /** The launcher's game group, server and agent, sent before startInit and on later changes. */
    public void onGameServerData(String gameGroupId, int gameServerId, int gameAgentId) {
    }

    /** Starts the SDK; the launcher asks for this once the player has agreed and chosen a server. */
    public void startInit(Activity activity) {
    }

    public void onEvent(Context context, SDKEvent event, String... args) {
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityDestroy(Activity activity) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
