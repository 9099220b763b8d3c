/* Stand-in for the ByteDance conversion SDK's callback type (an ad service that can't be had here). */
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {
    void onInitSuccess();

    void onInitFailure(int code, Throwable error);

    void onEventSendSuccess(String event, String requestId);

    void onEventSendFailure(String event, int code, String requestId, Throwable error);

    void onOtherError(int code, Throwable error);
}
