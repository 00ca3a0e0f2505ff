package com.alnezo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int dark_accent = 2131034159;
        public static int dark_bg = 2131034160;
        public static int dark_card = 2131034161;
        public static int dark_danger = 2131034162;
        public static int dark_divider = 2131034163;
        public static int dark_log_bg = 2131034164;
        public static int dark_primary = 2131034165;
        public static int dark_success = 2131034166;
        public static int dark_surface = 2131034167;
        public static int dark_text_primary = 2131034168;
        public static int dark_text_secondary = 2131034169;
        public static int dark_text_tertiary = 2131034170;
        public static int light_accent = 2131034219;
        public static int light_bg = 2131034220;
        public static int light_card = 2131034221;
        public static int light_danger = 2131034222;
        public static int light_divider = 2131034223;
        public static int light_log_bg = 2131034224;
        public static int light_primary = 2131034225;
        public static int light_success = 2131034226;
        public static int light_surface = 2131034227;
        public static int light_text_primary = 2131034228;
        public static int light_text_secondary = 2131034229;
        public static int light_text_tertiary = 2131034230;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_button_primary = 2131165305;
        public static int bg_button_secondary = 2131165306;
        public static int bg_card_dark = 2131165307;
        public static int bg_card_light = 2131165308;
        public static int bg_chip_selected = 2131165309;
        public static int bg_chip_unselected = 2131165310;
        public static int bg_log_area = 2131165311;
        public static int bg_preview = 2131165312;
        public static int bg_status_dot_gray = 2131165313;
        public static int bg_status_dot_green = 2131165314;
        public static int bg_status_dot_red = 2131165315;
    }

    public static final class id {
        private id() {}

        public static int bottomNav = 2131230814;
        public static int btnApplyMdns = 2131230819;
        public static int btnClear = 2131230820;
        public static int btnCopy = 2131230821;
        public static int btnLedEyeLDown = 2131230822;
        public static int btnLedEyeLUp = 2131230823;
        public static int btnLedEyeRDown = 2131230824;
        public static int btnLedEyeRUp = 2131230825;
        public static int btnLedFaceDown = 2131230826;
        public static int btnLedFaceUp = 2131230827;
        public static int btnPreview = 2131230828;
        public static int btnScan = 2131230829;
        public static int cardDeviceStatus = 2131230834;
        public static int cardNetwork = 2131230835;
        public static int cardPreview = 2131230836;
        public static int cardUrls = 2131230837;
        public static int chipLangEn = 2131230849;
        public static int chipLangTh = 2131230850;
        public static int chipSlot0 = 2131230851;
        public static int chipSlot1 = 2131230852;
        public static int chipSlot2 = 2131230853;
        public static int chipThemeDark = 2131230854;
        public static int chipThemeLight = 2131230855;
        public static int dotEyeL = 2131230900;
        public static int dotEyeR = 2131230901;
        public static int dotFace = 2131230902;
        public static int etMdnsName = 2131230925;
        public static int imgLogo = 2131230967;
        public static int ivPreview0 = 2131230976;
        public static int ivPreview1 = 2131230977;
        public static int ivPreview2 = 2131230978;
        public static int navAbout = 2131231051;
        public static int navAboutIcon = 2131231052;
        public static int navAboutLabel = 2131231053;
        public static int navHome = 2131231054;
        public static int navHomeIcon = 2131231055;
        public static int navHomeLabel = 2131231056;
        public static int navLogs = 2131231057;
        public static int navLogsIcon = 2131231058;
        public static int navLogsLabel = 2131231059;
        public static int navSettings = 2131231060;
        public static int navSettingsIcon = 2131231061;
        public static int navSettingsLabel = 2131231062;
        public static int rootContainer = 2131231127;
        public static int svLog = 2131231191;
        public static int tvCam0 = 2131231238;
        public static int tvCam1 = 2131231239;
        public static int tvCam2 = 2131231240;
        public static int tvEyeLStatus = 2131231241;
        public static int tvEyeRStatus = 2131231242;
        public static int tvFaceStatus = 2131231243;
        public static int tvLedEyeLValue = 2131231244;
        public static int tvLedEyeRValue = 2131231245;
        public static int tvLedFaceValue = 2131231246;
        public static int tvLog = 2131231247;
        public static int tvMdnsPreview = 2131231248;
        public static int tvNetIp = 2131231249;
        public static int tvNetStatus = 2131231250;
        public static int tvNetType = 2131231251;
        public static int tvSubtitle = 2131231252;
        public static int tvUrls = 2131231253;
        public static int viewPager = 2131231260;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int fragment_about = 2131427373;
        public static int fragment_home = 2131427374;
        public static int fragment_logs = 2131427375;
        public static int fragment_settings = 2131427376;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher1 = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int about = 2131689499;
        public static int about_credits = 2131689500;
        public static int about_description = 2131689501;
        public static int about_devices = 2131689502;
        public static int about_features = 2131689503;
        public static int about_version = 2131689504;
        public static int app_name = 2131689506;
        public static int apply = 2131689508;
        public static int clear = 2131689525;
        public static int connected = 2131689527;
        public static int connection_type = 2131689528;
        public static int copy = 2131689529;
        public static int debug_open_devices = 2131689530;
        public static int debug_open_devices_hint = 2131689531;
        public static int device_status = 2131689532;
        public static int eye_left = 2131689536;
        public static int eye_right = 2131689537;
        public static int face_tracker = 2131689540;
        public static int feat_1 = 2131689541;
        public static int feat_2 = 2131689542;
        public static int feat_3 = 2131689543;
        public static int feat_4 = 2131689544;
        public static int feat_5 = 2131689545;
        public static int hide_preview = 2131689547;
        public static int lang_en = 2131689550;
        public static int lang_th = 2131689551;
        public static int language = 2131689552;
        public static int led_brightness = 2131689553;
        public static int led_duty_sent = 2131689554;
        public static int local_ip = 2131689555;
        public static int log_copied = 2131689556;
        public static int logs = 2131689557;
        public static int mdns_applied = 2131689596;
        public static int mdns_hint = 2131689597;
        public static int mdns_hostname = 2131689598;
        public static int mdns_invalid = 2131689599;
        public static int network_status = 2131689662;
        public static int not_detected = 2131689663;
        public static int notification_channel = 2131689664;
        public static int offline = 2131689665;
        public static int online = 2131689666;
        public static int preview = 2131689672;
        public static int scan = 2131689673;
        public static int service_running = 2131689678;
        public static int service_streaming = 2131689679;
        public static int settings = 2131689680;
        public static int slot_eyel_short = 2131689683;
        public static int slot_eyer_short = 2131689684;
        public static int slot_face_short = 2131689685;
        public static int status = 2131689686;
        public static int stream_url = 2131689688;
        public static int tab_about = 2131689689;
        public static int tab_home = 2131689690;
        public static int tab_logs = 2131689691;
        public static int tab_settings = 2131689692;
        public static int theme = 2131689693;
        public static int theme_dark = 2131689694;
        public static int theme_light = 2131689695;
        public static int wifi = 2131689696;
    }

    public static final class style {
        private style() {}

        public static int Theme_AlneZo = 2131755633;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 2131886080;
    }
}
