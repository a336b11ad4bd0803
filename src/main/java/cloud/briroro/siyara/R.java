package cloud.briroro.siyara;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f050021;

        public static int cyan = 0x7f05002c;

        public static int pink = 0x7f050045;

        public static int violet = 0x7f05005c;

    }

    public static final class drawable {
        private drawable() {}

        public static int bubble_bg = 0x7f070057;

        public static int ic_mic = 0x7f07005e;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

    }

    public static final class style {
        private style() {}

        public static int Theme_Siyara = 0x7f0e010a;

    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;

    }
}
