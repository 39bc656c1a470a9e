package com.example.mediatool;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int blue = 0x7F010000;
        public static int blue_dark = 0x7F010001;
        public static int card = 0x7F010002;
        public static int danger = 0x7F010003;
        public static int ink = 0x7F010004;
        public static int line = 0x7F010005;
        public static int mint = 0x7F010006;
        public static int mint_ink = 0x7F010007;
        public static int muted = 0x7F010008;
        public static int paper = 0x7F010009;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7F020000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F030000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7F040000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7F050000;
    }
}
