/*
 * Carries a heartbeat info string together with a byte array. The getter returns the stored array
 * reference itself, and toString prints the array contents through Arrays.toString.
 */
package com.mobile.game.sdklib.event;

import java.util.Arrays;

public class YidunHeartBeatEvent {
    String info;
    byte[] cryptInfo;

    public YidunHeartBeatEvent(String info, byte[] cryptInfo) {
        this.info = info;
        this.cryptInfo = cryptInfo;
    }

    public String getInfo() {
        return info;
    }

    public byte[] getCryptInfo() {
        return cryptInfo;
    }

    @Override
    public String toString() {
        return "YidunHeartBeatEvent{" +
                "info='" + info + '\'' +
                ", cryptInfo=" + Arrays.toString(cryptInfo) +
                '}';
    }
}
