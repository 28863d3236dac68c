package com.lorlarix.res;

public final class R {
    private R() {}

    public static final class string {
        public static int app_id = 2131886116;
        public static int app_name = 2131886117;
        public static int ga_trackingId = 2131886258;

        private string() {}
    }

    public static final class integer {
        public static int google_play_services_version = 2131427334;

        private integer() {}
    }

    public static final class drawable {
        public static int app_icon = 2131230819;
        public static int notify_icon_small = 2131231086;

        private drawable() {}
    }

    public static final class bool {
        public static int ga_autoActivityTracking = 2131034119;
        public static int ga_reportUncaughtExceptions = 2131034120;

        private bool() {}
    }
}
