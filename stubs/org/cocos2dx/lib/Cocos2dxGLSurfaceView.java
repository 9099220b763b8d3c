/*
 * Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView (org.cocos2dx.lib), which can't be had here. The
 * real one is a GLSurfaceView whose GL thread creates the surface once the view is laid out and
 * then calls the renderer. This one is a plain black view: the first time it gets a non-empty
 * size, its surface counts as created and the renderer is told so.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private Cocos2dxRenderer mCocos2dxRenderer;
    private boolean surfaceCreated;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusableInTouchMode(true);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
    }

    public Cocos2dxRenderer getCocos2dxRenderer() {
        return mCocos2dxRenderer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!surfaceCreated && w > 0 && h > 0 && mCocos2dxRenderer != null) {
            surfaceCreated = true;
            mCocos2dxRenderer.onSurfaceCreated(w, h);
        }
    }
}
