package com.quatevik.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int splashBackground = 0x7f050054;
    }

    public static final class drawable {

        private drawable() {}

        public static int brand_a1_background = 0x7f070051;
        public static int brand_a1_foreground = 0x7f070052;
        public static int brand_a1_monochrome = 0x7f070053;
        public static int ic_shortcut_new_task = 0x7f070064;
        public static int ic_shortcut_thread = 0x7f070065;
        public static int ic_shortcut_voice = 0x7f070066;
        public static int ic_stat_mobicodex = 0x7f070067;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher_mc = 0x7f0c0000;
        public static int ic_launcher_mc_round = 0x7f0c0001;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int shortcut_new_task = 0x7f0d0026;
        public static int shortcut_thread = 0x7f0d0027;
        public static int shortcut_voice = 0x7f0d0028;
        public static int title_activity_main = 0x7f0d002a;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {

        private xml() {}

        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int shortcuts = 0x7f100002;
    }
}
