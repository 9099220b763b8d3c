/*
 * The result codes that the channel layer reports through PyzSDK.onResult. The order is fixed:
 * PlatformSDK hands ordinal() to the engine as the pay result code, and the other pay path sends
 * 12 and 13 for the same outcomes, so CODE_PAY_SUCCESS must stay 12 and CODE_PAY_FAIL 13.
 */
package com.dordavia.sdk;

public enum SDKCode {
    CODE_INIT_SUCCESS,
    CODE_INIT_FAIL,
    CODE_LOGIN_SUCCESS,
    CODE_LOGIN_FAIL,
    CODE_RELOGIN_SUCCESS,
    CODE_RELOGIN_FAIL,
    CODE_LOGOUT_SUCCESS,
    CODE_LOGOUT_FAIL,
    CODE_EXIT_SUCCESS,
    CODE_EXIT_FAIL,
    CODE_CREATE_ROLE_FAIL,
    CODE_UPDATE_ROLE_FAIL,
    CODE_PAY_SUCCESS,
    CODE_PAY_FAIL,
    CODE_PAY_CANCEL,
    CODE_FAIL
}
