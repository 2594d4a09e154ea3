package app.mtool.mtoolmobile.seldalix;

/** Minimal R class for the Seldalix wrapper APK. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034860;
        public static int purple_200 = 2131034841;
        public static int purple_500 = 2131034842;
        public static int purple_700 = 2131034843;
        public static int teal_200 = 2131034856;
        public static int teal_700 = 2131034857;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_launcher_background = 2131165330;
    }

    public static final class id {
        private id() {}
        public static int version_text = 2131231202;
        public static int app_name_text = 2131230801;
        public static int attribution_text = 2131230805;
        public static int app_icon = 2131230800;
        public static int plugin_notice_text = 2131231059;
    }

    public static final class layout {
        private layout() {}
        public static int about_splash = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int loading_init_game = 2131755091;
        public static int loading_prepare_env = 2131755092;
        public static int loading_unpack_runtime_pack = 2131755096;
        public static int loading_copy_runtime_files = 2131755088;
        public static int loading_copy_native_libs = 2131755087;
        public static int loading_prepare_main_script = 2131755093;
        public static int loading_bootstrap_game = 2131755086;
        public static int loading_python_ready_wait_takeover = 2131755095;
        public static int loading_wait_python = 2131755098;
        public static int loading_progress_percent = 2131755094;
        public static int loading_failed = 2131755089;
        public static int loading_generic = 2131755090;
        public static int loading_wait_first_frame = 2131755097;
        public static int backend_disconnected_title = 2131755040;
        public static int version_info = 2131755214;
        public static int project_attribution = 2131755204;
        public static int plugin_notice = 2131755203;
        public static int storage_permission_required_title = 2131755213;
        public static int storage_permission_required_message = 2131755212;
        public static int backend_disconnected_message = 2131755039;
    }

    public static final class style {
        private style() {}
        public static int Theme_MtoolSeldalix_Fullscreen = 2131821161;
        public static int Theme_MtoolSeldalix = 2131821160;
        public static int Theme_MtoolSeldalix_Splash = 2131821162;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131951617;
        public static int backup_rules = 2131951616;
        public static int file_paths = 2131951618;
    }
}
