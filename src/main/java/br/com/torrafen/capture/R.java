package br.com.torrafen.capture;

public final class R {
    private R() {}

    public static final class drawable {
        public static int torrafen_mark = 2130968596;
        public static int launcher_foreground = 2130968582;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class style {
        public static int TorrafenTheme = 2131361797;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        private xml() {}
    }

    public static final class color {
        public static int launcher_background = 2130837508;
        private color() {}
    }
}
