/*
 * Stand-in for the Tengtren payment SDK (a billing service that can't be had here). toPay takes
 * no money: it reports back to the listener on the main thread that nothing was paid.
 */
package com.tengtren.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tengtren.api.dto.ReqParams;

public final class PayApi {
    private static final PayApi INSTANCE = new PayApi();
    private PayResultListener listener;

    public interface PayResultListener {
        void onPayResult(String result);
    }

    public static PayApi getInstance() {
        return INSTANCE;
    }

    public boolean checkSDKConfig() {
        return true;
    }

    public void setPayResultListener(PayResultListener listener) {
        this.listener = listener;
    }

    public void toPay(ReqParams params) {
        Log.i("PayApi", "toPay order=" + params.getOrderNo() + " type=" + params.getPayType());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onPayResult("unpaid");
        });
    }
}
