/*
 * Stand-in for the MSA OAID SDK's listener of its 1.0.13 layout
 * (com.bun.supplier.IIdentifierListener), which can't be had here. MdidSdk.InitSdk and
 * MdidSdkHelper.InitSdk call it with whether the device supplies the ids and the supplier. The app
 * reaches it only by reflection.
 */
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
