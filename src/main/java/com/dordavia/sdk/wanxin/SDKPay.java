/*
 * Handles payment by queuing every step, including SDK setup at construction, through
 * SDKMain.dispatch.
 */
package com.dordavia.sdk.wanxin;

import android.app.Activity;

import com.dordavia.sdk.IPay;
import com.dordavia.sdk.PayParam;

public final class SDKPay implements IPay {

    public SDKPay(Activity activity) {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().initSDK(activity));
    }

    @Override
    public void pay(PayParam payParam) {
        SDKMain.getInstance().dispatch(() -> SDKMain.getInstance().pay(payParam));
    }
}
