/* Stand-in for the ByteDance conversion SDK's settings (an ad service that can't be had here). */
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

public class BDConvertConfig {
    private boolean autoSendLaunchEvent;
    private boolean enableLog;
    private boolean playSessionEnable;
    private boolean enableOAID;
    private BDConvertLifecycleCallback lifecycleCallback;

    public boolean getAutoSendLaunchEvent() { return autoSendLaunchEvent; }
    public void setAutoSendLaunchEvent(boolean value) { autoSendLaunchEvent = value; }
    public boolean getEnableLog() { return enableLog; }
    public void setEnableLog(boolean value) { enableLog = value; }
    public boolean getPlaySessionEnable() { return playSessionEnable; }
    public void setPlaySessionEnable(boolean value) { playSessionEnable = value; }
    public boolean getEnableOAID() { return enableOAID; }
    public void setEnableOAID(boolean value) { enableOAID = value; }
    public BDConvertLifecycleCallback getLifecycleCallback() { return lifecycleCallback; }
    public void setLifecycleCallback(BDConvertLifecycleCallback value) { lifecycleCallback = value; }
}
