/*
 * A payment's outcome for the game: whether it succeeded, and the message that goes with it.
 */
package com.mobile.game.sdklib.event;

public class PayEvent {
    private final boolean payResult;
    private final String payMessage;

    public PayEvent(boolean payResult, String payMessage) {
        this.payResult = payResult;
        this.payMessage = payMessage;
    }

    public boolean isPayResult() {
        return payResult;
    }

    public String getPayMessage() {
        return payMessage;
    }

    @Override
    public String toString() {
        return "PayEvent{payResult=" + payResult + ", payMessage='" + payMessage + "'}";
    }
}
