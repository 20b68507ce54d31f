package com.taobao.update.soloader;

public final class R {
    private R() {}

    public static final class anim {
        public static final int dialog_main_hide_amination = 2130771994;
        public static final int dialog_main_show_amination = 2130771995;
        public static final int dialog_root_hide_amin = 2130771996;
        public static final int dialog_root_show_amin = 2130771997;

        private anim() {}
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130837573;
        public static final int cardCornerRadius = 2130837574;
        public static final int cardElevation = 2130837575;
        public static final int cardMaxElevation = 2130837576;
        public static final int cardPreventCornerOverlap = 2130837577;
        public static final int cardUseCompatPadding = 2130837578;
        public static final int contentPadding = 2130837605;
        public static final int contentPaddingBottom = 2130837606;
        public static final int contentPaddingLeft = 2130837607;
        public static final int contentPaddingRight = 2130837608;
        public static final int contentPaddingTop = 2130837609;

        private attr() {}
    }

    public static final class color {
        public static final int B_A = 2130968576;
        public static final int C_white = 2130968577;
        public static final int E_black_light_3 = 2130968578;
        public static final int F_black_light_4 = 2130968579;
        public static final int G = 2130968580;
        public static final int G_black_light_5 = 2130968581;
        public static final int H_orange_light_1 = 2130968582;
        public static final int K_black_light_6 = 2130968583;
        public static final int T = 2130968584;
        public static final int cardview_dark_background = 2130968625;
        public static final int cardview_light_background = 2130968626;
        public static final int cardview_shadow_end_color = 2130968627;
        public static final int cardview_shadow_start_color = 2130968628;
        public static final int orange = 2130968669;
        public static final int thumbColor = 2130968693;
        public static final int transparent = 2130968697;

        private color() {}
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131034192;
        public static final int cardview_default_elevation = 2131034193;
        public static final int cardview_default_radius = 2131034194;

        private dimen() {}
    }

    public static final class drawable {
        public static final int background_transparent = 2131099734;
        public static final int bundle_bg = 2131099753;
        public static final int button = 2131099754;
        public static final int button_bg_gray = 2131099755;
        public static final int button_bg_normal = 2131099756;
        public static final int button_text_normal = 2131099757;
        public static final int cancel = 2131099758;
        public static final int checkbox = 2131099759;
        public static final int checkbox_locked = 2131099760;
        public static final int checkbox_locked_unchecked = 2131099761;
        public static final int checkbox_normal = 2131099762;
        public static final int checkbox_on = 2131099763;
        public static final int custorm_button = 2131099765;
        public static final int dialog_background = 2131099770;
        public static final int progress = 2131099800;
        public static final int progress_bg = 2131099801;
        public static final int progress_drawable = 2131099802;
        public static final int progress_horizontal_bg = 2131099803;
        public static final int shape_accept_button = 2131099806;
        public static final int shape_button_gray_dw = 2131099807;
        public static final int shape_button_gray_nm = 2131099808;
        public static final int shape_button_normal_ds = 2131099809;
        public static final int shape_button_normal_dw = 2131099810;
        public static final int shape_button_normal_gray_dw = 2131099811;
        public static final int shape_button_normal_gray_nm = 2131099812;
        public static final int shape_button_normal_nm = 2131099813;
        public static final int shape_cancel_button = 2131099814;
        public static final int shape_circle_cancel = 2131099815;
        public static final int shape_update_dialog_v2 = 2131099817;
        public static final int update_confirm = 2131099822;
        public static final int update_logo = 2131099823;
        public static final int update_notify = 2131099824;

        private drawable() {}
    }

    public static final class id {
        public static final int card_view = 2131165259;
        public static final int close_btn = 2131165268;
        public static final int downloadBar = 2131165280;
        public static final int downloadImage = 2131165281;
        public static final int downloadText = 2131165282;
        public static final int image_button = 2131165323;
        public static final int line = 2131165328;
        public static final int message_scrollView = 2131165342;
        public static final int pb1 = 2131165364;
        public static final int shape_bacground = 2131165397;
        public static final int text_content = 2131165426;
        public static final int text_title = 2131165427;
        public static final int title_image = 2131165431;
        public static final int tvUpdatePercent = 2131165435;
        public static final int update_button_accept = 2131165439;
        public static final int update_button_accept_v2 = 2131165440;
        public static final int update_button_cancel = 2131165441;
        public static final int update_button_cancel_v2 = 2131165442;
        public static final int update_contentDialog = 2131165443;
        public static final int update_contentDialog_v2 = 2131165444;
        public static final int update_dialog_content = 2131165445;
        public static final int update_dialog_rootView = 2131165446;
        public static final int update_dialog_rootView_v2 = 2131165447;
        public static final int update_header_img_v2 = 2131165448;
        public static final int update_imageview_cancel_v2 = 2131165449;
        public static final int update_message = 2131165450;
        public static final int update_message_v2 = 2131165451;
        public static final int update_rootDialog = 2131165452;
        public static final int update_title = 2131165453;
        public static final int update_title_v2 = 2131165454;

        private id() {}
    }

    public static final class layout {
        public static final int custom_update_dialog = 2131361829;
        public static final int update_coerce = 2131361860;
        public static final int update_dialog = 2131361861;
        public static final int update_dialog_v2 = 2131361862;
        public static final int update_notification = 2131361863;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131558428;
        public static final int atlasdd_deploy_sucess_tip = 2131558429;
        public static final int confirm_forceupdate_cancel = 2131558433;
        public static final int confirm_forceupdate_install = 2131558434;
        public static final int confirm_install_hint = 2131558435;
        public static final int confirm_install_hint1 = 2131558436;
        public static final int dialog_message_update_newversion = 2131558447;
        public static final int dialog_title_update_progress = 2131558448;
        public static final int exit = 2131558459;
        public static final int install = 2131558473;
        public static final int notice_errorupdate = 2131558483;
        public static final int notice_noupdate = 2131558484;
        public static final int notice_undercapacity = 2131558485;
        public static final int notice_update_app = 2131558486;
        public static final int notice_update_checking = 2131558487;
        public static final int notice_update_err_io = 2131558488;
        public static final int notice_update_err_md5 = 2131558489;
        public static final int notice_update_err_network = 2131558490;
        public static final int notice_update_err_nonetwork = 2131558491;
        public static final int notice_update_err_url = 2131558492;
        public static final int notice_update_service_err = 2131558493;
        public static final int updata_lephone_text = 2131558518;
        public static final int updata_shakira_text = 2131558519;
        public static final int update_no_network = 2131558520;
        public static final int update_no_sdcard = 2131558521;
        public static final int update_no_sdcard_space = 2131558522;
        public static final int update_notification_downloading = 2131558523;
        public static final int update_notification_error = 2131558524;
        public static final int update_notification_fail = 2131558525;
        public static final int update_notification_finish = 2131558526;
        public static final int update_notification_start = 2131558527;

        private string() {}
    }

    public static final class style {
        public static final int Base_CardView = 2131623949;
        public static final int CardView = 2131624104;
        public static final int CardView_Dark = 2131624105;
        public static final int CardView_Light = 2131624106;

        private style() {}
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = {16843071, 16843072, 2130837573, 2130837574, 2130837575, 2130837576,
                2130837577, 2130837578, 2130837605, 2130837606, 2130837607, 2130837608, 2130837609};

        private styleable() {}
    }
}
