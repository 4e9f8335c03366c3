package com.example.satmid.IPTV;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050002;
        public static int purple_200 = 0x7f050045;
        public static int purple_500 = 0x7f050046;
        public static int purple_700 = 0x7f050047;
        public static int teal_200 = 0x7f050049;
        public static int teal_700 = 0x7f05004a;
        public static int white = 0x7f05004d;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070059;
        public static int ic_launcher_foreground = 0x7f07005a;
        public static int satmid_home_banner = 0x7f07009a;
        public static int satmid_logo = 0x7f07009b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f100003;
    }

    public static final class style {
        private style() {}

        public static int Theme_SATMID = 0x7f110051;
        public static int Theme_SATMID_Fullscreen = 0x7f110052;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int network_security_config = 0x7f140002;
    }
}
