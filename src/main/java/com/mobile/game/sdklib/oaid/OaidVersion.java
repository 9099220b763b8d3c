/*
 * The MSA OAID SDK generation bundled with the app, as SDKSupportHelper finds it: 1.0.13, 1.0.25,
 * 2.x, or none that OaidHelper can drive.
 */
package com.mobile.game.sdklib.oaid;

public enum OaidVersion {
    V_113,
    V_125,
    V_210,
    UNSUPPORTED
}
