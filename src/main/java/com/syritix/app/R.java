package com.syritix.app;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_launcher_bg      = 0x7f040000;
        public static int ic_launcher_fg      = 0x7f040001;
        public static int ic_launcher_fg_img  = 0x7f040002;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }
    public static final class style {
        public static int Theme_SyriTix = 0x7f0a0005;
        private style() {}
    }
}
