package com.privelor.iptv;

/** Identificadores dos recursos da app. */
public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_mv_play = 2131231150;
        public static int ic_overlay_epg = 2131231151;
        public static int ic_overlay_external = 2131231152;
        public static int ic_overlay_home = 2131231153;
        public static int ic_overlay_multiview = 2131231154;
        public static int ic_overlay_mute = 2131231155;
        public static int ic_overlay_rec = 2131231156;
        public static int ic_overlay_sound = 2131231157;
        public static int ic_overlay_subtitle = 2131231158;
        public static int ic_overlay_zoom = 2131231159;
        public static int splash_v = 2131231259;
        public static int tv_banner = 2131231263;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() { }
    }

    public static final class style {
        public static int AppTheme = 2131820549;
        public static int PlayerTheme = 2131820757;

        private style() { }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() { }
    }
}
