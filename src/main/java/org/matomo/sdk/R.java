package org.matomo.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 2131362401;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int clear_log = 2131951689;
        public static int live = 2131951807;
        public static int log_send_no_app = 2131951808;
        public static int placeholder = 2131951920;
        public static int share = 2131951929;

        private string() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2132148228;

        private xml() {
        }
    }
}
