package com.mobile.game.splash;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launcher_privacy_close = 0x7f07007f;
        public static int launcher_privacy_close_pressed = 0x7f070080;

        private drawable() {
        }
    }
}
