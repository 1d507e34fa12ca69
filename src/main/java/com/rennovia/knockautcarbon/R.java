package com.rennovia.knockautcarbon;

public final class R {
    public static final class attr {
        public static final int buttonSize = 0x7f010000;
        public static final int circleCrop = 0x7f010001;
        public static final int colorScheme = 0x7f010002;
        public static final int imageAspectRatio = 0x7f010003;
        public static final int imageAspectRatioAdjust = 0x7f010004;
        public static final int scopeUris = 0x7f010005;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f020000;
        public static final int common_google_signin_btn_text_dark_default = 0x7f020001;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020002;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020003;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f020004;
        public static final int common_google_signin_btn_text_light = 0x7f020005;
        public static final int common_google_signin_btn_text_light_default = 0x7f020006;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020007;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020008;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f020009;
        public static final int half_transparent = 0x7f02000a;
        public static final int splash_background = 0x7f02000b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f030000;
        public static final int activity_vertical_margin = 0x7f030001;
        public static final int barcode_cameraview_bottom = 0x7f030002;
        public static final int barcode_cameraview_margin = 0x7f030003;
        public static final int barcode_cameraview_padding = 0x7f030004;
        public static final int barcode_result_bottom = 0x7f030005;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f040000;
        public static final int common_google_signin_btn_icon_dark = 0x7f040001;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f040002;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f040003;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f040004;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f040005;
        public static final int common_google_signin_btn_icon_light = 0x7f040006;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f040007;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f040008;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f040009;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f04000a;
        public static final int common_google_signin_btn_text_dark = 0x7f04000b;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f04000c;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f04000d;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f04000e;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f04000f;
        public static final int common_google_signin_btn_text_light = 0x7f040010;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f040011;
        public static final int common_google_signin_btn_text_light_focused = 0x7f040012;
        public static final int common_google_signin_btn_text_light_normal = 0x7f040013;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f040014;
        public static final int ic_launcher = 0x7f040015;
        public static final int splash = 0x7f040016;
    }
    public static final class id {
        public static final int adjust_height = 0x7f050000;
        public static final int adjust_width = 0x7f050001;
        public static final int auto = 0x7f050002;
        public static final int barcode_btn_cancel = 0x7f050003;
        public static final int barcode_btn_ok = 0x7f050004;
        public static final int barcode_btn_scan = 0x7f050005;
        public static final int barcode_container = 0x7f050006;
        public static final int barcode_inner_view = 0x7f050007;
        public static final int barcode_menu = 0x7f050008;
        public static final int barcode_result = 0x7f050009;
        public static final int cameraPreview = 0x7f05000a;
        public static final int cameraPreview_container = 0x7f05000b;
        public static final int dark = 0x7f05000c;
        public static final int exit_program = 0x7f05000d;
        public static final int icon_only = 0x7f05000e;
        public static final int light = 0x7f05000f;
        public static final int main_view = 0x7f050010;
        public static final int none = 0x7f050011;
        public static final int splash_view = 0x7f050012;
        public static final int standard = 0x7f050013;
        public static final int web_view = 0x7f050014;
        public static final int wide = 0x7f050015;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f060000;
    }
    public static final class layout {
        public static final int activity_barcode_scanner = 0x7f070000;
        public static final int activity_main = 0x7f070001;
    }
    public static final class menu {
        public static final int main = 0x7f080000;
    }
    public static final class string {
        public static final int activity_barcode_scanner_finish = 0x7f090000;
        public static final int activity_barcode_scanner_result = 0x7f090001;
        public static final int activity_barcode_scanner_scan = 0x7f090002;
        public static final int adm_api_key = 0x7f090003;
        public static final int app_name = 0x7f090004;
        public static final int barcode_btn_cancel = 0x7f090005;
        public static final int barcode_btn_ok = 0x7f090006;
        public static final int barcode_btn_scan = 0x7f090007;
        public static final int common_google_play_services_enable_button = 0x7f090008;
        public static final int common_google_play_services_enable_text = 0x7f090009;
        public static final int common_google_play_services_enable_title = 0x7f09000a;
        public static final int common_google_play_services_install_button = 0x7f09000b;
        public static final int common_google_play_services_install_text = 0x7f09000c;
        public static final int common_google_play_services_install_title = 0x7f09000d;
        public static final int common_google_play_services_notification_ticker = 0x7f09000e;
        public static final int common_google_play_services_unknown_issue = 0x7f09000f;
        public static final int common_google_play_services_unsupported_text = 0x7f090010;
        public static final int common_google_play_services_update_button = 0x7f090011;
        public static final int common_google_play_services_update_text = 0x7f090012;
        public static final int common_google_play_services_update_title = 0x7f090013;
        public static final int common_google_play_services_updating_text = 0x7f090014;
        public static final int common_google_play_services_wear_update_text = 0x7f090015;
        public static final int common_open_on_phone = 0x7f090016;
        public static final int common_signin_button_text = 0x7f090017;
        public static final int common_signin_button_text_long = 0x7f090018;
        public static final int default_web_client_id = 0x7f090019;
        public static final int exit = 0x7f09001a;
        public static final int firebase_database_url = 0x7f09001b;
        public static final int gcm_defaultSenderId = 0x7f09001c;
        public static final int google_api_key = 0x7f09001d;
        public static final int google_app_id = 0x7f09001e;
        public static final int google_crash_reporting_api_key = 0x7f09001f;
        public static final int google_storage_bucket = 0x7f090020;
        public static final int no = 0x7f090021;
        public static final int program_exit_dialog_text = 0x7f090022;
        public static final int program_exit_dialog_title = 0x7f090023;
        public static final int splash_view_desc = 0x7f090024;
        public static final int title_activity_barcode_scanner = 0x7f090025;
        public static final int yes = 0x7f090026;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
        public static final int TransparentActivity = 0x7f0a0002;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f010001, 0x7f010003, 0x7f010004 };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { 0x7f010000, 0x7f010002, 0x7f010005 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
