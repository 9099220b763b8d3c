package com.talrivan.legend;

 public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int in_from_right =2130771999;
        public static int out_to_left =2130772003;
        public static int splash_anim =2130772004;

    }

    public static final class attr {
        private attr() {}
        public static int metaButtonBarButtonStyle =2130903656;
        public static int metaButtonBarStyle =2130903657;

    }

    public static final class color {
        private color() {}
        public static int black_overlay =2131034146;
        public static int colorAccent =2131034166;
        public static int colorFont =2131034167;
        public static int colorFont2 =2131034168;
        public static int colorFont3 =2131034169;
        public static int colorFont4 =2131034170;
        public static int colorFont5 =2131034171;
        public static int colorFont6 =2131034172;
        public static int colorFont7 =2131034173;
        public static int colorFont8 =2131034174;
        public static int colorFont9 =2131034175;
        public static int colorPrimary =2131034176;
        public static int colorPrimaryDark =2131034177;

    }

    public static final class drawable {
        private drawable() {}
        public static int black =2131165273;
        public static int blue =2131165274;
        public static int cyan =2131165283;
        public static int darkgray =2131165284;
        public static int dkgray =2131165290;
        public static int gray =2131165291;
        public static int green =2131165292;
        public static int icon =2131165306;
        public static int lightgreen =2131165313;
        public static int loading_splash =2131165314;
        public static int ltgray =2131165315;
        public static int magenta =2131165316;
        public static int red =2131165359;
        public static int transparent =2131165406;
        public static int white =2131165408;
        public static int yello =2131165419;
        public static int yellow =2131165420;

    }

     public static final class id {
         private id() {}
         public static int fragment_container =2131230904;
     }


     public static final class layout {
        private layout() {}
         public static int pay_result =2131427431;
         public static int st_activity_main =2131427451;
         public static int st_activity_splash =2131427452;
     }

    public static final class string {
        private string() {}
        public static int app_name =2131558456;
    }

    public static final class style {
        private style() {}
        public static int AppTheme =2131623945;
        public static int Theme_Splash =2131624437;
        public static int Theme_Transparent =2131624438;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] ButtonBarContainerTheme = {
                2130903656, 2130903657
        };
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;

    }

    public static final class xml {
        private xml() {}
        public static int network_security_config =2131755010;
        public static int provider_paths =2131755011;
    }
}
