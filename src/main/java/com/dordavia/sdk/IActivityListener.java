/*
 * Callbacks that PyzSDK forwards from the host Activity to the one registered listener.
 */
package com.dordavia.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onBackPressed();
    void onCreate(Bundle savedInstanceState);
    void onDestroy();
    void onNewIntent(Intent intent);
    void onPause();
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onRestart();
    void onResume();
    void onStart();
    void onStop();
    void onWindowFocusChanged(boolean hasFocus);

    /**
     * These three have no-op defaults, so implementations override them only when needed; every
     * other method must be implemented.
     */
    default void onSaveInstanceState(Bundle outState) {}
    default void onConfigurationChanged(Configuration newConfig) {}
    /** @return true when the listener handles the back key itself. */
    default boolean handlesBackPressed() { return false; }
}
