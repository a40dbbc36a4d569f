package com.tormevik.supertubedownloaderx;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
