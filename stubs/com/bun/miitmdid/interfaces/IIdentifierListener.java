/*
 * Stand-in for the MSA OAID SDK's listener com.bun.miitmdid.interfaces.IIdentifierListener, which
 * can't be had here. The 1.0.25 and 2.x layouts both use this name with different callbacks:
 * 1.0.25's OnSupport(isSupport, supplier) and 2.x's onSupport(supplier). Since the app implements
 * it only through runtime proxies, this one interface declares both, and MdidSdkHelper.InitSdk
 * calls the one of the flow the app started (see there). The app reaches it only by reflection.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    /** 1.0.25 layout. */
    void OnSupport(boolean isSupport, IdSupplier supplier);

    /** 2.x layout. */
    void onSupport(IdSupplier supplier);
}
