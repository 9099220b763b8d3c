/*
 * Keeps the system bars hidden in sticky immersive mode, with the same flags as
 * BaseDialog.hideNavigationBar. hide works on any window; an instance hides its activity's bars
 * again each time the window regains focus.
 */
package com.talrivan.legend.commonlib.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;

public final class NavigationBar {
    private static final int FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Activity activity;

    public NavigationBar(Activity activity) {
        this.activity = activity;
    }

    public static void hide(Window window) {
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(FLAGS);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hide(activity.getWindow());
        }
    }
}
