package bot.tab.manixsocial;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }
    public static final class raw {
        public static int manix_notify = 0x7f0a0001;
        private raw() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f0e0000;
        private xml() {}
    }
    public static final class string {
        public static int app_name = 0x7f0b0003;
        public static int admob_app_id = 0x7f0b0000;
        public static int admob_banner_unit = 0x7f0b0001;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
}
