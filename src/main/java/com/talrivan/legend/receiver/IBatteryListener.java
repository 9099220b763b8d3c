/*
 * Callback through which BatteryReceiver reports battery level, scale and charging state.
 */
package com.talrivan.legend.receiver;

public interface IBatteryListener {
    /**
     * 电池电量变化回调
     * @param level 当前电池电量
     * @param scale 电池总电量
     */
    void onBatteryLevelChanged(int level, int scale, boolean isCharging);
}
