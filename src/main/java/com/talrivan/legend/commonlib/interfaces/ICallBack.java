/*
 * A single no-argument, no-result callback, so it can be a lambda target.
 */
package com.talrivan.legend.commonlib.interfaces;

public interface ICallBack {
    void call();
}
