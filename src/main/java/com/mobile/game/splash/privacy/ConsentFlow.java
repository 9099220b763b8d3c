/*
 * Holds the state of the consent screen: whether the user was guided or reminded after a
 * rejection, which document is open, and a tap debounce for the agree action.
 */
package com.mobile.game.splash.privacy;

/** Explicit state for the agreement journey. */
public final class ConsentFlow {
    private boolean guided;
    private boolean reminder;
    private String document;
    private long lastAgreementTap = -1L;
    public ConsentFlow(boolean guided, boolean reminder, String document) {
        this.guided = guided; this.reminder = reminder; this.document = document;
    }
    /**
     * Always returns false.
     */
    public boolean reject() { guided = true; reminder = true; return false; }
    public void openDocument(String name) { this.document = name; }
    public void closeDocument() { document = null; guided = false; reminder = false; }
    /**
     * Taps less than 400 ms after the last accepted one are refused and do not move the timestamp:
     * with taps at 1000, 1300 and 1450, only 1300 is refused.
     */
    public boolean beginAgreement(long now) {
        if (lastAgreementTap >= 0 && now - lastAgreementTap < 400) return false;
        lastAgreementTap = now;
        return true;
    }
    public boolean wasGuided() { return guided; }
    public boolean isReminder() { return reminder; }
    public String getDocument() { return document; }
}
