/*
 * The payment operation that each channel's pay component provides.
 */
package com.dordavia.sdk;

public interface IPay {
    void pay(PayParam payParam);
}
