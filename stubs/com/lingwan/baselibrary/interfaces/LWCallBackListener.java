/*
 * Stand-in for the vendor aggregator's com.lingwan.baselibrary.interfaces.LWCallBackListener: the
 * answer to a request, a value on success or a code and message on failure.
 */
package com.lingwan.baselibrary.interfaces;

public interface LWCallBackListener<T> {
    void onSuccess(T data);

    void onFailure(int code, String message);
}
