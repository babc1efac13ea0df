package com.valtanor.app;

public final class R {
    public static final class drawable {
        public static final int ic_stat_eq = 0x7f020001;
        public static final int ic_launcher_fg = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class color {
        public static final int bg = 0x7f050000;
        public static final int panel = 0x7f050001;
        public static final int amber = 0x7f050002;
        public static final int text = 0x7f050003;
        public static final int launcher_bg = 0x7f050004;
    }

    public static final class style {
        public static final int Theme_ValtaNor = 0x7f060000;
        public static final int Dialog_ValtaNor = 0x7f060001;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class attr {
    }
}
