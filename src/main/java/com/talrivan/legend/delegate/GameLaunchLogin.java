/*
 * Joins two independent signals, a login request and the SDK initialization outcome, and acts once
 * both are present, in either order. flush gives the caller the failure JSON, or else the held
 * launch result. If invalidate has cleared that result, flush runs the real login instead. Each
 * request and each outcome is used once.
 */
package com.talrivan.legend.delegate;

/** Holds a launch login result until SDK initialization completes, then hands it to the waiting caller. */
public final class GameLaunchLogin {

    public interface Result {
        void accept(String resultJSON);
    }

    private final String failure;
    private String pending;
    private Result waiting;
    private Runnable sdkLogin;

    private boolean ready;
    private boolean failed;
    private boolean realLoginStarted;

    public GameLaunchLogin(String pending, String failure) {
        this.pending = pending;
        this.failure = failure;
    }

    public void request(Result result, Runnable login) {
        // While one caller is waiting, later callers are ignored until flush clears the slot.
        if (waiting != null) return;
        waiting = result;
        sdkLogin = login;
        flush();
    }

    public void initialized(boolean success) {
        // Only the first outcome counts. A later report, such as a timeout arriving after success,
        // changes nothing.
        if (ready || failed) return;
        ready = success;
        failed = !success;
        flush();
    }

    /** Drops the held launch login result. */
    public void invalidate() {
        pending = null;
    }

    /**
     * True until a real SDK login has been started; while true, login callbacks from the SDK are
     * treated as the launch bootstrap rather than passed on.
     */
    public boolean suppressBootstrapLogin() {
        return !realLoginStarted;
    }

    public boolean isPending(String value) {
        return pending != null && pending.equals(value);
    }

    /**
     * Example: a request arrives first, and flush returns early; a later initialized(true) then
     * delivers the held JSON.
     */
    private void flush() {
        if (waiting == null || (!ready && !failed)) return;
        Result result = waiting;
        Runnable login = sdkLogin;
        waiting = null;
        sdkLogin = null;
        String launch = pending;
        pending = null;
        if (failed) {
            result.accept(failure);
        } else if (launch != null) {
            result.accept(launch);
        } else {
            realLoginStarted = true;
            login.run();
        }
    }
}
