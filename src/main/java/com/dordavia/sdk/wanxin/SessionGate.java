/*
 * Keeps login sessions apart with a generation counter. begin and newAccount hand out a token, and
 * initialize and verify succeed only when given the token that is still current. For example,
 * begin() returns 1 and newAccount() returns 2; initialize(1) then returns false. verify also
 * needs initialize to have succeeded first. destroy bumps the generation and marks the gate dead.
 */
package com.dordavia.sdk.wanxin;

final class SessionGate {

    private long generation;
    private boolean alive;
    private boolean initialized;
    private boolean verified;

    long begin() {
        // Each begin invalidates every earlier token and clears both flags, so a callback from a
        // previous session cannot mark this one ready.
        generation++;
        alive = true;
        initialized = false;
        verified = false;
        return generation;
    }

    boolean initialize(long active) {
        if (!current(active)) {
            return false;
        }
        initialized = true;
        return true;
    }

    /**
     * Switching accounts keeps initialized but clears verified, and the new token makes late
     * callbacks for the old account fail current().
     */
    long newAccount() {
        verified = false;
        generation++;
        return generation;
    }

    boolean verify(long active) {
        if (!current(active) || !initialized) {
            return false;
        }
        verified = true;
        return true;
    }

    boolean current(long active) {
        return alive && generation == active;
    }

    long generation() {
        return generation;
    }

    boolean isInitialized() {
        return alive && initialized;
    }

    boolean isVerified() {
        return isInitialized() && verified;
    }

    /**
     * Bumping the generation first makes every token handed out so far stale; alive=false then
     * makes current, isInitialized and isVerified report false until begin runs again.
     */
    void destroy() {
        newAccount();
        alive = false;
        initialized = false;
    }
}
