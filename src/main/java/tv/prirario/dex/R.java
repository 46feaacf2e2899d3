package tv.prirario.dex;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f06008a;
        public static int ic_nettv_app_icon_background = 0x7f06008b;
        public static int prosentel_logo_background = 0x7f0600e8;
    }

    public static final class drawable {
        private drawable() {}

        public static int dex_logo = 0x7f08008c;
        public static int launch_background = 0x7f0800ed;
        public static int prosentel_logo = 0x7f08010d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 0x7f0f0000;
        public static int ic_launcher = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
        public static int prosentel_logo = 0x7f0f0004;
        public static int prosentel_logo_foreground = 0x7f0f0005;
        public static int prosentel_logo_round = 0x7f0f0006;
    }

    public static final class string {
        private string() {}

        public static int ACCOUNT_KIT_CLIENT_TOKEN = 0x7f120000;
        public static int app_name = 0x7f120025;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120034;
        public static int default_web_client_id = 0x7f120060;
        public static int facebook_app_id = 0x7f12009f;
        public static int fb_login_protocol_scheme = 0x7f1200a3;
        public static int gcm_defaultSenderId = 0x7f1200a5;
        public static int google_api_key = 0x7f1200a6;
        public static int google_app_id = 0x7f1200a7;
        public static int google_crash_reporting_api_key = 0x7f1200a8;
        public static int google_storage_bucket = 0x7f1200a9;
        public static int project_id = 0x7f1200db;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f130008;
        public static int LaunchTheme = 0x7f13010e;
    }
}
