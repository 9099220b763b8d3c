/*
 * Gives the game one lazily created entry point for payment and forwards each call to the IPay
 * component that init fetches from ComponentFactory. Until then, or without a component, pay does
 * nothing.
 */
package com.dordavia.sdk.components;

import com.dordavia.sdk.ComponentFactory;
import com.dordavia.sdk.IPay;
import com.dordavia.sdk.PayParam;
import com.dordavia.sdk.PyzSDK;

public class PyzPay {

    private static PyzPay instance;

    private IPay component;

    private PyzPay() {
    }

    public static PyzPay getInstance() {
        if (instance == null) {
            instance = new PyzPay();
        }
        return instance;
    }

    public void init() {
        component = (IPay) ComponentFactory.getInstance().initComponent(PyzSDK.TYPE_PAY);
    }

    public void pay(PayParam payParam) {
        if (component != null) {
            component.pay(payParam);
        }
    }
}
