/*
 * Stand-in for Cocos2d-x's Cocos2dxActivity (org.cocos2dx.lib), which can't be had here: an
 * Activity whose content is the game's surface view. onCreate builds a frame holding a
 * Cocos2dxGLSurfaceView with its Cocos2dxRenderer; the launcher loads the game's library itself.
 * Here the surface view is a plain view: its renderer's native init completes when the view first
 * gets a size, which is when the real GL surface is created. The other lifecycle methods are
 * Activity's.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
        frameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frameLayout);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }
}
