package com.tellavo.rokid.intervalrecorder;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f07005f;
        public static int button = 0x7f070057;
        public static int button_dimmed = 0x7f070058;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class id {
        public static int current_time = 0x7f080049;
        public static int rokid_battery = 0x7f080085;
        public static int rokid_battery_icon = 0x7f080086;
        public static int rokid_battery_status = 0x7f080087;
        public static int pro_panel = 0x7f08007a;
        public static int pro_status = 0x7f08007b;
        public static int pro_code = 0x7f080077;
        public static int pro_button = 0x7f080076;
        public static int pro_help = 0x7f080078;
        public static int pro_back = 0x7f080075;
        public static int pro_wifi = 0x7f08007c;
        public static int wifi_panel = 0x7f0800cc;
        public static int wifi_status = 0x7f0800ce;
        public static int wifi_settings = 0x7f0800cd;
        public static int wifi_back = 0x7f0800cb;
        public static int recording_panel = 0x7f080080;
        public static int recording_row = 0x7f080081;
        public static int pause = 0x7f080074;
        public static int mark = 0x7f080067;
        public static int details = 0x7f08004e;
        public static int pro_indicator = 0x7f080079;
        public static int stop = 0x7f0800a7;
        public static int save_menu = 0x7f08008a;
        public static int save_marked_only = 0x7f080089;
        public static int save_total_recall = 0x7f08008d;
        public static int discard_all = 0x7f080051;
        public static int save_one_min = 0x7f08008b;
        public static int save_three_min = 0x7f08008c;
        public static int save_five_min = 0x7f080088;

        private id() {}
    }

    public static final class color {
        public static int button_text = 0x7f050029;
        public static int button_text_dimmed = 0x7f05002a;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;

        private style() {}
    }
}
