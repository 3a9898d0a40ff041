package eu.belritec.sitraining;

public final class R {
    public static final class color {
        public static int si_icon_background = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int si_icon_foreground = 0x7f040013;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    private R() {}
}
