package app.inmost.android;

public final class R {
    private R() {}

    public static final class xml {
        public static int accessibility = 0x7f110000;
        public static int method = 0x7f110002;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int accessibility_summary = 0x7f0e001c;
        public static int accessibility_description = 0x7f0e001b;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_cancel = 0x7f070073;
        public static int ic_delete = 0x7f070074;
        public static int ic_mic = 0x7f070081;
        public static int ic_history = 0x7f07007d;
        public static int ic_stop = 0x7f070087;
        public static int ic_settings = 0x7f070083;
        public static int ic_globe = 0x7f07007c;
        public static int ic_shift = 0x7f070084;
        public static int ic_shift_locked = 0x7f070085;
        public static int ic_return = 0x7f070082;
        public static int ic_emoji_people = 0x7f070078;
        public static int ic_emoji_food = 0x7f070076;
        public static int ic_emoji_animals = 0x7f070075;
        public static int ic_emoji_smileys = 0x7f070079;
        public static int ic_emoji_travel = 0x7f07007b;
        public static int ic_emoji_objects = 0x7f070077;
        public static int ic_emoji_symbols = 0x7f07007a;
        public static int ic_launcher_background = 0x7f07007e;
        public static int ic_launcher_foreground = 0x7f07007f;
        public static int ic_launcher_monochrome = 0x7f070080;
        public static int ic_stat_inmost = 0x7f070086;
        private drawable() {}
    }
}
