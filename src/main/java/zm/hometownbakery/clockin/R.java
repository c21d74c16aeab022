package zm.hometownbakery.clockin;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int brand_title = 2131755045;
        public static int brand_subtitle = 2131755044;
        public static int default_cloud_url = 2131755057;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int item_on_duty = 2131427376;
        public static int item_attendance_log = 2131427375;
    }

    public static final class id {
        private id() {}
        public static int tabClock = 2131231208;
        public static int tabOnDuty = 2131231211;
        public static int tabHistory = 2131231209;
        public static int tabSettings = 2131231212;
        public static int tvConnStatus = 2131231265;
        public static int viewConnDot = 2131231299;
        public static int tvLiveClock = 2131231274;
        public static int tvLiveDate = 2131231275;
        public static int cardPairDevice = 2131230838;
        public static int etPairCloudUrl = 2131230924;
        public static int etPairLocalUrl = 2131230926;
        public static int etPairCode = 2131230925;
        public static int btnPairSubmit = 2131230824;
        public static int tvPairError = 2131231284;
        public static int cardPinPad = 2131230839;
        public static int layoutPinDots = 2131230997;
        public static int pinDot1 = 2131231122;
        public static int pinDot2 = 2131231123;
        public static int pinDot3 = 2131231124;
        public static int pinDot4 = 2131231125;
        public static int pinDot5 = 2131231126;
        public static int pinDot6 = 2131231127;
        public static int key1 = 2131230983;
        public static int key2 = 2131230984;
        public static int key3 = 2131230985;
        public static int key4 = 2131230986;
        public static int key5 = 2131230987;
        public static int key6 = 2131230988;
        public static int key7 = 2131230989;
        public static int key8 = 2131230990;
        public static int key9 = 2131230991;
        public static int keyClear = 2131230993;
        public static int key0 = 2131230982;
        public static int keyBack = 2131230992;
        public static int btnVerifyPin = 2131230832;
        public static int tvPinStatus = 2131231285;
        public static int cardWorkerConfirm = 2131230841;
        public static int tvConfirmName = 2131231263;
        public static int tvConfirmMeta = 2131231262;
        public static int tvConfirmShiftInfo = 2131231264;
        public static int tvConfirmBadge = 2131231261;
        public static int chipMorning = 2131230854;
        public static int chipAfternoon = 2131230853;
        public static int chipNight = 2131230855;
        public static int chipOvertime = 2131230856;
        public static int etPunchNote = 2131230927;
        public static int btnOfflineClockIn = 2131230822;
        public static int btnOfflineClockOut = 2131230823;
        public static int btnPunchCancel = 2131230825;
        public static int btnPunchConfirm = 2131230826;
        public static int cardPunchReceipt = 2131230840;
        public static int tvReceiptIcon = 2131231288;
        public static int tvReceiptTitle = 2131231289;
        public static int tvReceiptWorker = 2131231290;
        public static int tvReceiptDetail = 2131231287;
        public static int tvReceiptCountdown = 2131231286;
        public static int btnReceiptDone = 2131230827;
        public static int layoutOfflinePunchFallback = 2131230996;
        public static int bannerOfflineQueue = 2131230807;
        public static int tvOfflineQueueBanner = 2131231280;
        public static int btnBannerSyncNow = 2131230820;
        public static int bottomNav = 2131230815;
        public static int nav_clock = 2131231068;
        public static int nav_duty = 2131231069;
        public static int nav_history = 2131231070;
        public static int nav_settings = 2131231071;
        public static int tvOnDutyPill = 2131231282;
        public static int tvOnDutySub = 2131231283;
        public static int btnRefreshDuty = 2131230828;
        public static int tvOnDutyEmpty = 2131231281;
        public static int listOnDutyContainer = 2131231006;
        public static int tvDutyName = 2131231268;
        public static int tvDutyRole = 2131231269;
        public static int tvDutyClockInTime = 2131231266;
        public static int tvDutyElapsed = 2131231267;
        public static int btnHistorySyncNow = 2131230821;
        public static int btnRefreshHistory = 2131230829;
        public static int cardHistoryOfflineQueue = 2131230837;
        public static int tvHistoryOfflineCount = 2131231272;
        public static int tvHistoryOfflineList = 2131231273;
        public static int tvHistoryEmpty = 2131231271;
        public static int listHistoryContainer = 2131231004;
        public static int tvLogName = 2131231276;
        public static int tvLogStatus = 2131231278;
        public static int tvLogNote = 2131231277;
        public static int tvLogTimes = 2131231279;
        public static int etSettingsDeviceName = 2131230929;
        public static int etSettingsCloudUrl = 2131230928;
        public static int etSettingsLocalUrl = 2131230930;
        public static int swSoundVibrate = 2131231207;
        public static int swAutoVerify4 = 2131231205;
        public static int swKioskAutoReset = 2131231206;
        public static int btnSaveSettings = 2131230830;
        public static int tvSettingsTestResult = 2131231292;
        public static int btnUnpairBranch = 2131230831;
        public static int tvHeaderBranch = 2131231270;
        public static int tvSettingsBranch = 2131231291;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int pin_dot_empty = 2131165422;
        public static int pin_dot_filled = 2131165423;
        public static int status_dot = 2131165424;
        public static int keypad_btn_bg = 2131165348;
        public static int keypad_action_bg = 2131165347;
        public static int btn_clock_in_bg = 2131165310;
        public static int btn_clock_out_bg = 2131165311;
        public static int btn_amber_bg = 2131165305;
        public static int card_surface_bg = 2131165316;
        public static int pill_badge_bg = 2131165421;
        public static int ic_nav_clock = 2131165341;
        public static int ic_nav_duty = 2131165342;
        public static int ic_nav_history = 2131165343;
        public static int ic_nav_settings = 2131165344;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131558400;
    }

    public static final class color {
        private color() {}
        public static int nav_inactive = 2131034870;
        public static int bottom_nav_colors = 2131034153;
        public static int bakery_gold = 2131034149;
        public static int bakery_cream = 2131034147;
        public static int bakery_espresso = 2131034148;
        public static int bakery_surface = 2131034150;
        public static int bakery_surface_elevated = 2131034151;
        public static int bakery_border = 2131034146;
        public static int bakery_text_muted = 2131034152;
        public static int bakery_amber = 2131034145;
        public static int status_green = 2131034888;
        public static int status_green_bg = 2131034889;
        public static int status_red = 2131034891;
        public static int status_red_bg = 2131034892;
        public static int status_amber_bg = 2131034887;
        public static int status_green_dark = 2131034890;
        public static int status_red_dark = 2131034893;
    }

    public static final class style {
        private style() {}
        public static int Theme_HometownClock = 2131821095;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951616;
    }
}
