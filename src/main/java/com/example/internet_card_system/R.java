package com.example.internet_card_system;

public final class R {
    private R() { }

    public static final class drawable {
        public static int launch_background = 0x7f05001c;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() { }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0b0000;
        public static int NormalTheme = 0x7f0b0001;
        private style() { }
    }

    public static final class xml {
        public static int npc_update_paths = 0x7f0d0002;
        private xml() { }
    }
}
