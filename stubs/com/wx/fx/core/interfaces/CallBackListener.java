/*
 * Stand-in for the vendor aggregator's com.wx.fx.core.interfaces.CallBackListener: the outcome of
 * an aggregator call, a value on success or a vendor code and message on failure.
 */
package com.wx.fx.core.interfaces;

public interface CallBackListener<T> {
    void onSuccess(T data);

    void onFailure(int code, String message);
}
