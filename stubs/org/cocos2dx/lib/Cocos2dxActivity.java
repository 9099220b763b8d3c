/*
 * Stand-in for Cocos2d-x's Cocos2dxActivity (org.cocos2dx.lib), which can't be had here: an
 * Activity whose content is the game's surface view. As in Cocos2d-x, onCreate first loads the
 * native library that the activity's "android.app.lib_name" meta-data names, if it names one
 * (the launcher leaves it out and loads the game's library itself), then builds a frame holding a
 * Cocos2dxGLSurfaceView with its Cocos2dxRenderer. Here the surface view is a plain view: its
 * renderer's native init completes when the view first gets a size, which is when the real GL
 * surface is created. The other lifecycle methods are Activity's.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        FrameLayout frameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
        frameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);
    }

    protected void onLoadNativeLibraries() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String libName = info.metaData == null ? null : info.metaData.getString("android.app.lib_name");
            if (libName != null) System.loadLibrary(libName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }
}
