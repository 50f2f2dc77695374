package es.ixvevio.golfplayer;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int AppTheme = 2131296256;
        public static int AppThemeBase = 2131296257;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_golf = 2130968582;
        public static int ic_gps_notification = 2130968583;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131427328;
        public static int network_security_config = 2131427329;
    }
}
