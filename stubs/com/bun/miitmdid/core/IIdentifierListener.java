/*
 * Stand-in for the MSA OAID SDK's listener of its 1.0.10 layout
 * (com.bun.miitmdid.core.IIdentifierListener), which can't be had here. MdidSdk.InitSdk calls it
 * with whether the device supplies the ids and the supplier. The app reaches it only by reflection.
 */
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
