/*
 * Tells the main screen whether the device was found to be an emulator.
 */
package com.mobile.game.sdklib.event;

public class DeviceEvent {
    private final boolean emulator;

    public DeviceEvent(boolean emulator) {
        this.emulator = emulator;
    }

    public boolean isEmulator() {
        return emulator;
    }
}
