/*
 * Holds one login result at a time behind a random ticket and moves it through save, handoff and
 * claim in that order. Every stage first checks that the ticket matches the current one. A new
 * begin replaces the old ticket, so earlier holders are refused.
 */
package com.talrivan.legend.commonlib.sdk;

import java.util.UUID;

public final class LaunchLoginTicket {
    private static String id;
    private static String channel;
    private static String result;
    private static boolean transferred;

    private LaunchLoginTicket() {
    }

    public static synchronized String begin(String loginChannel) {
        id = UUID.randomUUID().toString();
        channel = loginChannel;
        result = null;
        transferred = false;
        return id;
    }

    /**
     * Only the first save for a ticket is accepted, and only before handoff.
     */
    public static synchronized boolean save(String ticket, String json) {
        if (ticket == null || !ticket.equals(id) || result != null || transferred) {
            return false;
        }
        result = json;
        return true;
    }

    /**
     * Hands out the saved json once; a second handoff returns null.
     */
    public static synchronized String handoff(String ticket) {
        if (ticket == null || !ticket.equals(id) || transferred || result == null) {
            return null;
        }
        transferred = true;
        return result;
    }

    /**
     * Also requires the channel given to begin and the exact json that was handed off, then clears
     * all state so the ticket cannot be claimed twice.
     */
    public static synchronized String claim(String ticket, String loginChannel, String json) {
        if (ticket == null || !ticket.equals(id) || !transferred || result == null
                || !channel.equals(loginChannel) || !result.equals(json)) {
            return null;
        }
        String value = result;
        invalidate(ticket);
        return value;
    }

    public static synchronized void invalidate(String ticket) {
        if (ticket == null || !ticket.equals(id)) {
            return;
        }
        id = null;
        channel = null;
        result = null;
        transferred = false;
    }
}
