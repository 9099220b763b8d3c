package com.lanneza.third.fx.lianyun;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int colorPrimary = 2131034176;

        private color() {
        }
    }

    public static final class dimen {
        private dimen() {
        }
    }

    public static final class id {
        private id() {
        }
    }

    public static final class layout {
        private layout() {
        }
    }

    public static final class mipmap {
        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558456;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131623945;
        public static final int Theme_Sdk_FullScreen = 2131624295;

        private style() {
        }
    }
}
