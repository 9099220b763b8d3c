/*
 * Stand-in for Cocos2d-x's Cocos2dxRenderer (org.cocos2dx.lib), which can't be had here. The real
 * renderer runs the game's native init with the surface size when the GL surface is created and
 * only then counts native init as completed; here the surface view tells it when its surface is
 * created, and the game's native side (a stand-in) has no init of its own to run.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxRenderer {
    private volatile boolean mNativeInitCompleted;

    void onSurfaceCreated(int width, int height) {
        Log.i("Cocos2dxRenderer", "surface created " + width + "x" + height + ": native init completed");
        mNativeInitCompleted = true;
    }

    public boolean isNativeInitCompleted() {
        return mNativeInitCompleted;
    }
}
