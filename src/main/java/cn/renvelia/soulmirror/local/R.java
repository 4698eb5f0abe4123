package cn.renvelia.soulmirror.local;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099745;
        public static int sl_accent = 2131100413;
        public static int sl_bg = 2131100414;
        public static int sl_card = 2131100415;
        public static int sl_divider = 2131100416;
        public static int sl_err = 2131100417;
        public static int sl_err_box_bg = 2131100418;
        public static int sl_err_box_border = 2131100419;
        public static int sl_err_box_fg = 2131100420;
        public static int sl_fab_bg = 2131100421;
        public static int sl_fg = 2131100422;
        public static int sl_ghost_border = 2131100423;
        public static int sl_muted = 2131100424;
        public static int sl_ok = 2131100425;
        public static int sl_pill_err_bg = 2131100426;
        public static int sl_pill_ok_bg = 2131100427;
        public static int sl_step_idle = 2131100428;
        public static int sl_warn = 2131100429;
        public static int sm_primary = 2131100430;
        public static int sm_primary_dark = 2131100431;
        public static int white = 2131100440;
        private color() {}
    }

    public static final class drawable {
        public static int bg_err_box = 2131230841;
        public static int bg_fab_menu = 2131230842;
        public static int bg_pill_err = 2131230843;
        public static int bg_pill_ok = 2131230844;
        public static int ic_more_vert = 2131230873;
        public static int ic_stat_notify = 2131230879;
        public static int ic_step_done = 2131230880;
        public static int ic_step_error = 2131230881;
        public static int ic_step_idle = 2131230882;
        private drawable() {}
    }

    public static final class id {
        public static int browserClose = 2131296832;
        public static int browserExternal = 2131296834;
        public static int browserProgress = 2131296835;
        public static int browserTitle = 2131296833;
        public static int browserWeb = 2131296836;
        public static int captureWeb = 2131296358;
        public static int logScroll = 2131296501;
        public static int logText = 2131296502;
        public static int progress = 2131296616;
        public static int setupBar = 2131296653;
        public static int setupDetail = 2131296654;
        public static int setupError = 2131296655;
        public static int setupHint = 2131296656;
        public static int setupRetry = 2131296657;
        public static int setupSubtitle = 2131296658;
        public static int setupViewLog = 2131296659;
        public static int statusBattery = 2131296693;
        public static int statusBatteryHint = 2131296694;
        public static int statusBtnBattery = 2131296695;
        public static int statusBtnLog = 2131296696;
        public static int statusBtnRestart = 2131296697;
        public static int statusDataDir = 2131296698;
        public static int statusDsh = 2131296699;
        public static int statusNode = 2131296700;
        public static int statusPanel = 2131296701;
        public static int statusRunner = 2131296702;
        public static int statusRunnerIssue = 2131296703;
        public static int statusService = 2131296704;
        public static int statusVersion = 2131296705;
        public static int stepIcon1 = 2131296706;
        public static int stepIcon2 = 2131296707;
        public static int stepIcon3 = 2131296708;
        public static int stepSpin1 = 2131296709;
        public static int stepSpin2 = 2131296710;
        public static int stepSpin3 = 2131296711;
        public static int stepText1 = 2131296712;
        public static int stepText2 = 2131296713;
        public static int stepText3 = 2131296714;
        public static int webview = 2131296780;
        private id() {}
    }

    public static final class layout {
        public static int activity_capture = 2131492892;
        public static int activity_in_app_browser = 2131492897;
        public static int activity_log = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_setup = 2131492895;
        public static int activity_status = 2131492896;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int browser_external = 2131755118;
        public static int channel_alert_desc = 2131755051;
        public static int channel_alert_name = 2131755052;
        public static int channel_message_desc = 2131755053;
        public static int channel_message_name = 2131755054;
        public static int channel_service_desc = 2131755055;
        public static int channel_service_name = 2131755056;
        public static int channel_update_name = 2131755057;
        public static int download_failed = 2131755064;
        public static int download_no_app = 2131755065;
        public static int download_started = 2131755066;
        public static int err_missing_asset = 2131755067;
        public static int err_missing_daemon = 2131755068;
        public static int err_slim_needs_full = 2131755069;
        public static int location_bg_body = 2131755088;
        public static int location_bg_go = 2131755089;
        public static int location_bg_later = 2131755090;
        public static int location_bg_title = 2131755091;
        public static int log_empty = 2131755092;
        public static int log_refresh = 2131755093;
        public static int log_share = 2131755094;
        public static int log_title = 2131755095;
        public static int main_load_error_body = 2131755112;
        public static int main_load_error_retry = 2131755113;
        public static int main_load_error_title = 2131755114;
        public static int menu_keepalive = 2131755137;
        public static int menu_more = 2131755138;
        public static int menu_reload = 2131755139;
        public static int menu_status = 2131755140;
        public static int notif_crashloop_text = 2131755203;
        public static int notif_running_text = 2131755204;
        public static int notif_running_title = 2131755205;
        public static int notif_starting_text = 2131755206;
        public static int notif_stopped_text = 2131755207;
        public static int setup_err_daemon_exit = 2131755217;
        public static int setup_err_health_timeout = 2131755218;
        public static int setup_err_last_log = 2131755219;
        public static int setup_err_prefix = 2131755220;
        public static int setup_hint = 2131755221;
        public static int setup_progress_files = 2131755222;
        public static int setup_retry = 2131755223;
        public static int setup_step_extract = 2131755224;
        public static int setup_step_start = 2131755225;
        public static int setup_step_wait = 2131755226;
        public static int setup_subtitle_first = 2131755227;
        public static int setup_subtitle_normal = 2131755228;
        public static int setup_subtitle_upgrade = 2131755229;
        public static int setup_view_log = 2131755230;
        public static int share_long_image = 2131755231;
        public static int status_battery = 2131755235;
        public static int status_battery_hint = 2131755236;
        public static int status_battery_no = 2131755237;
        public static int status_battery_ok = 2131755238;
        public static int status_btn_battery = 2131755239;
        public static int status_btn_log = 2131755240;
        public static int status_btn_restart = 2131755241;
        public static int status_crashloop = 2131755242;
        public static int status_datadir = 2131755243;
        public static int status_dsh = 2131755244;
        public static int status_last_exit = 2131755245;
        public static int status_node = 2131755246;
        public static int status_panel = 2131755247;
        public static int status_restart_toast = 2131755248;
        public static int status_runner = 2131755249;
        public static int status_runner_available = 2131755250;
        public static int status_runner_unavailable = 2131755251;
        public static int status_running_for = 2131755252;
        public static int status_section_keepalive = 2131755253;
        public static int status_section_runtime = 2131755254;
        public static int status_service = 2131755255;
        public static int status_starting = 2131755256;
        public static int status_stopped = 2131755257;
        public static int status_title = 2131755258;
        public static int status_unknown = 2131755259;
        public static int status_version = 2131755260;
        public static int update_ready_text = 2131755261;
        public static int update_ready_title = 2131755262;
        private string() {}
    }

    public static final class style {
        public static int Theme_SoulMirrorLocal = 2131821169;
        public static int Theme_SoulMirrorLocal_Setup = 2131821170;
        public static int Theme_SoulMirrorLocal_WithActionBar = 2131821171;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131951616;
        private xml() {}
    }
}
