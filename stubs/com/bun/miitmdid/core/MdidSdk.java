/*
 * Stand-in for the MSA OAID SDK's MdidSdk (com.bun.miitmdid.core) of its 1.0.10 and 1.0.13
 * layouts, which can't be had here. InitSdk reads the device's identifiers (see MdidSdkHelper)
 * and calls the listener of that layout before it returns its code. The app reaches it only by
 * reflection.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdk {

    /** 1.0.13 layout. */
    public int InitSdk(Context context, com.bun.supplier.IIdentifierListener listener) {
        if (!JLibrary.isInitialized() || context == null || listener == null) return MdidSdkHelper.INIT_ERROR_SDK_CALL_ERROR;
        MdidSdkHelper.Ids ids = MdidSdkHelper.read(context);
        listener.OnSupport(ids.isSupported(), ids);
        return ids.code();
    }

    /** 1.0.10 layout. */
    public int InitSdk(Context context, IIdentifierListener listener) {
        if (!JLibrary.isInitialized() || context == null || listener == null) return MdidSdkHelper.INIT_ERROR_SDK_CALL_ERROR;
        MdidSdkHelper.Ids ids = MdidSdkHelper.read(context);
        listener.OnSupport(ids.isSupported(), ids);
        return ids.code();
    }
}
