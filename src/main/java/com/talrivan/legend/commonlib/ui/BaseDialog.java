/*
 * Base for dialogs that cannot be cancelled and that keep the system bars hidden. show opens the
 * window without focus, hides the bars, then lets the window take focus. onWindowFocusChanged
 * hides the bars again whenever focus returns. Subclasses can call setDidMount to stretch the
 * window over the screen with a dim behind it.
 */
package com.talrivan.legend.commonlib.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialog extends Dialog {
    public Context context;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this set, the back key and touches outside the dialog do not dismiss it, so
        // subclasses must close it by calling dismiss.
        setCancelable(false);
    }

    @Override
    public void show() {
        //set before show
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        // Runs while the window still cannot take focus, so the hidden-bar flags are applied
        // before focus arrives.
        hideNavigationBar();
        //set after show
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Sizes the window to the current display metrics in pixels and dims the content behind it to
     * 60 percent.
     */
    protected void setDidMount() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        // 获取屏幕宽高
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        lp.width = width;// 设置宽度
        lp.height = height;// 设置高度
        lp.dimAmount = 0.6f;// 设置灰度
        window.setAttributes(lp);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);// 设置灰度
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus comes back, for example after another window closes, the flags are
        // applied again.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    public void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // In sticky immersive mode a swipe shows the bars only briefly, and they hide again
        // without app code.
        decorView.setSystemUiVisibility(uiOptions);
    }

}
