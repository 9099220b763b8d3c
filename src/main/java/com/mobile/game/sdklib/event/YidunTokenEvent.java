/*
 * Carries an anti-cheat token for the game engine.
 */
package com.mobile.game.sdklib.event;

public class YidunTokenEvent {
    private final String token;

    public YidunTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
