/*
 * Stand-in for the MSA OAID SDK's listener of its 1.0.25 layout
 * (com.bun.miitmdid.interfaces.IIdentifierListener), which can't be had here. MdidSdkHelper.InitSdk
 * calls it with whether the device supplies the ids and the supplier. The app reaches it only by
 * reflection.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
