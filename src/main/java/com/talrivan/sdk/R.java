package com.talrivan.sdk;

/**
 * SDK module resource references.
 */
public final class R {

    public static final class string {
        public static final int lx_sdk_back_to_game = 2131558579;
        public static final int lx_sdk_account_title = 2131558577;
        public static final int lx_sdk_logout = 2131558576;
        public static final int lx_sdk_user_info = 2131558580;
        public static final int lx_sdk_refreshing = 2131558578;
        public static final int lx_sdk_refresh_user = 2131558582;
    }

    public static final class style {
        public static final int LxSdkTheme = 2131624709;
    }

    public static final class drawable {
        public static final int lx_account_chevron = 2131165433;
        public static final int lx_account_exit = 2131165455;
        public static final int lx_account_identity = 2131165454;
        public static final int lx_account_lock = 2131165453;
        public static final int lx_account_phone = 2131165446;
        public static final int lx_ui_agreement_check = 2131165443;
        public static final int lx_ui_agreement_checked = 2131165449;
        public static final int lx_ui_agreement_checked_image = 2131165427;
        public static final int lx_ui_agreement_unchecked = 2131165456;
        public static final int lx_ui_agreement_unchecked_image = 2131165439;
        public static final int lx_ui_button = 2131165430;
        public static final int lx_ui_button_wide = 2131165426;
        public static final int lx_ui_channel_selected = 2131165434;
        public static final int lx_ui_close = 2131165425;
        public static final int lx_ui_close_pressed = 2131165451;
        public static final int lx_ui_dice = 2131165448;
        public static final int lx_ui_eye_hidden = 2131165445;
        public static final int lx_ui_eye_visible = 2131165424;
        public static final int lx_ui_float_account = 2131165464;
        public static final int lx_ui_float_ball = 2131165435;
        public static final int lx_ui_float_hide = 2131165457;
        public static final int lx_ui_info = 2131165438;
        public static final int lx_ui_input = 2131165429;
        public static final int lx_ui_input_wide = 2131165437;
        public static final int lx_ui_panel = 2131165460;
        public static final int lx_ui_progress_fill = 2131165458;
        public static final int lx_ui_progress_track = 2131165444;
        public static final int lx_ui_title_account = 2131165447;
        public static final int lx_ui_title_identity = 2131165459;
        public static final int lx_ui_title_login = 2131165463;
        public static final int lx_ui_title_order = 2131165428;
        public static final int lx_ui_title_password_recovery = 2131165440;
        public static final int lx_ui_title_password_reset = 2131165462;
        public static final int lx_ui_title_payment_pending = 2131165450;
        public static final int lx_ui_title_personal_center = 2131165431;
        public static final int lx_ui_title_phone_bind = 2131165436;
        public static final int lx_ui_title_phone_login = 2131165461;
        public static final int lx_ui_title_phone_unbind = 2131165442;
        public static final int lx_ui_title_quick_register = 2131165441;
        public static final int lx_ui_title_register = 2131165452;
    }
}
