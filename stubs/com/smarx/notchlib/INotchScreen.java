/*
 * Stand-in for notchlib's INotchScreen (com.smarx.notchlib), which can't be had here: the callback
 * and the result type of NotchScreenManager.getNotchInfo.
 */
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        public boolean hasNotch;
        public List<Rect> notchRects = new ArrayList<>();
    }
}
