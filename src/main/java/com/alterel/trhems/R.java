package com.alterel.trhems;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int com_alterel_common_action_settings = 2131820838;

        public static final int com_alterel_trhems_trhems_name = 2131820858;

        public static final int com_alterel_common_ip_validator_text = 2131820839;
        public static final int com_alterel_common_number_validator_text = 2131820840;
        public static final int com_alterel_common_service_running = 2131820841;
        public static final int com_alterel_common_service_started = 2131820842;
        public static final int com_alterel_common_service_starting = 2131820843;
        public static final int com_alterel_common_service_stopped = 2131820844;
        public static final int com_alterel_common_service_stopping = 2131820845;

        public static final int com_alterel_common_settings_debug_level = 2131820846;
        public static final int com_alterel_common_settings_discard = 2131820847;
        public static final int com_alterel_common_settings_ip = 2131820848;
        public static final int com_alterel_common_settings_port = 2131820849;
        public static final int com_alterel_common_settings_save = 2131820850;
        public static final int com_alterel_common_settings_save_error = 2131820851;
        public static final int com_alterel_common_settings_timeout = 2131820852;

        public static final int com_alterel_trhems_settings_default_server = 2131820856;
        public static final int com_alterel_trhems_settings_default_host = 2131820855;
        public static final int com_alterel_trhems_trhems_label = 2131820857;

        public static final int com_alterel_trhems_bt_connected = 2131820853;
        public static final int com_alterel_trhems_bt_disconnected = 2131820854;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_settings = 2131230925;
        public static final int ic_action_remove = 2131230886;
        public static final int sym_keyboard_delete= 2131230971;
        public static final int ic_launcher= 2131230901;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131165263;
        public static final int activity_vertical_margin = 2131165264;
        public static final int large_font_size = 2131165348;
    }

    public static final class raw {
        private raw() {}

        public static final int trhems= 2131755018;
    }

    public static final class style {
        private style() {}

        public static final int ButtonLargeFont = 2131886301;
        public static final int FieldLargeFont = 2131886308;
        public static final int LargeFont = 2131886309;
        public static final int AppTheme = 2131886088;
    }

    public static final class layout {
        private layout() {}

        public static final int main_activity = 2131492990;
        public static final int service_fragment_layout = 2131493078;
        public static final int scrolled_vertical_view = 2131493074;
    }

    public static final class id {
        private id() {}

        public static final int service_settings_button = 2131296785;
        public static final int switchForService= 2131296812;
        public static final int keyboard_view = 2131296555;

        public static final int fragment_for_ppServer = 2131296524;
        public static final int fragment_for_trhems = 2131296525;

        public static final int main_layout = 2131296619;

        public static final int service_gap = 2131296783;
        public static final int service_label = 2131296784;
    }

    public static final class xml {
        private xml() {}

        public static final int hexkbd = 2132017152;
    }
}
