package com.allalix.tv;

/** Resource ids. */
public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int bg = 0x7f020001;
        public static int danger = 0x7f020003;
        public static int launcher_background = 0x7f020004;
        public static int muted = 0x7f020005;
        public static int surface = 0x7f02000d;
        public static int text = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        public static int ic_launcher = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040002;

        private drawable() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f080000;
        public static int isrg_root_x2 = 0x7f080001;

        private raw() {
        }
    }

    public static final class style {
        public static int TvTheme = 0x7f0a000a;
        public static int TvTheme_Player = 0x7f0a000b;

        private style() {
        }
    }
}
