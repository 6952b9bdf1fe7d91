package com.quadania.app;

/** Resource ids. */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689510;
        public static int gcm_defaultSenderId = 2131689542;
        public static int google_api_key = 2131689546;
        public static int google_app_id = 2131689547;
        public static int google_crash_reporting_api_key = 2131689548;
        public static int google_storage_bucket = 2131689549;
        public static int project_id = 2131689612;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {
        }

        public static int i18n_dict = 2131623938;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_bg = 2131230836;
        public static int ic_launcher_fg = 2131230837;
        public static int ic_notification = 2131230838;
        public static int splash_blank = 2131230852;
        public static int widget_bg = 2131230856;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_next_booking = 2131492906;
    }

    public static final class color {
        private color() {
        }

        public static int dacha_green = 2131099703;
        public static int dacha_green_dark = 2131099704;
        public static int splash_bg = 2131099745;
        public static int dacha_ink = 2131099705;
        public static int dacha_sand = 2131099706;
    }

    public static final class xml {
        private xml() {
        }

        public static int next_booking_widget_info = 2131886082;
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int share_paths = 2131886083;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_QuadaNia = 2131755277;
    }

    public static final class id {
        private id() {
        }

        public static int widget_root = 2131296465;
        public static int widget_title = 2131296466;
        public static int widget_countdown = 2131296463;
        public static int widget_dates = 2131296464;
    }

    public static final class font {
        private font() {
        }

        public static int bold_font = 2130837504;
    }
}
