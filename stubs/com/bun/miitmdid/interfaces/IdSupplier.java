/*
 * Stand-in for the MSA OAID SDK's IdSupplier of its 1.0.25 and 2.x layouts
 * (com.bun.miitmdid.interfaces), which can't be had here: the device's identifiers as the SDK hands
 * them to its listener. The app reaches it only by reflection.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
