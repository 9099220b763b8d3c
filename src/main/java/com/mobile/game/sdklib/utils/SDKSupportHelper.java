/*
 * Finds which MSA OAID SDK generation the app bundles by the classes each one brings, the same
 * probes as the exist() checks of site.melradex.yw.utils.mdid2.inst.Mdid200Instance,
 * Mdid1025Instance and Mdid1013Instance, newest first.
 */
package com.mobile.game.sdklib.utils;

import com.mobile.game.sdklib.oaid.OaidVersion;

public final class SDKSupportHelper {
    private SDKSupportHelper() {
    }

    /** Never null: UNSUPPORTED when no generation's classes are all there. */
    public static OaidVersion supportOaidVersion() {
        if (exist("com.bun.miitmdid.core.CertChecker",
                "com.bun.miitmdid.interfaces.IIdentifierListener",
                "com.bun.miitmdid.interfaces.IdSupplier",
                "com.bun.miitmdid.pojo.IdSupplierImpl")) {
            return OaidVersion.V_210;
        }
        if (exist("com.bun.miitmdid.core.MainMdidSdk",
                "com.bun.miitmdid.core.MdidSdkHelper",
                "com.bun.miitmdid.interfaces.IIdentifierListener",
                "com.bun.miitmdid.interfaces.IdSupplier")) {
            return OaidVersion.V_125;
        }
        if (exist("com.bun.miitmdid.core.JLibrary",
                "com.bun.supplier.IIdentifierListener",
                "com.bun.supplier.IdSupplier")) {
            return OaidVersion.V_113;
        }
        return OaidVersion.UNSUPPORTED;
    }

    private static boolean exist(String... classNames) {
        try {
            for (String name : classNames) {
                Class.forName(name);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
