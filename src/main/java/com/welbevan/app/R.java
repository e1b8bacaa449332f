package com.welbevan.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_stat_vpn = 0x7f040008;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020007;
        public static int brand_purple = 0x7f020004;
        public static int brand_cyan = 0x7f020003;
        public static int brand_blue = 0x7f020002;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 0x7f0a0009;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
        public static int notification_channel_name = 0x7f090057;
        public static int notification_channel_desc = 0x7f090056;
        public static int notification_title = 0x7f090058;
    }
}
