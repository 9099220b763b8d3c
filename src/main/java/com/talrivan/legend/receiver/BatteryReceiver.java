/*
 * Turns battery broadcast intents into a callback. onReceive reads the level and scale extras and
 * the status code, folds the status into a charging flag, and forwards all three to the listener
 * passed to the constructor.
 */
package com.talrivan.legend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.Objects;

public class BatteryReceiver extends BroadcastReceiver {
    private final IBatteryListener listener;

    public BatteryReceiver(IBatteryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // requireNonNull throws if the intent has no extras bundle, while a missing level or scale
        // key reads as 0.
        int level = Objects.requireNonNull(intent.getExtras()).getInt("level");
        int scale = intent.getExtras().getInt("scale");
        int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A full battery counts as charging, so a device sitting at full charge on power reports
        // true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        if (listener != null) {
            listener.onBatteryLevelChanged(level, scale, isCharging);
        }
    }
}
