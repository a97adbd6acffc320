package com.syvefen.readersnotes;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_mic = 0x7f040008;
        private drawable() {}
    }

    public static final class id {
        public static int widget_root = 0x7f050063;
        public static int widget_header = 0x7f050060;
        public static int widget_list = 0x7f050061;
        public static int widget_body = 0x7f05005c;
        public static int widget_empty = 0x7f05005f;
        public static int widget_title = 0x7f050066;
        public static int widget_text = 0x7f050065;
        public static int widget_caption = 0x7f05005e;
        public static int widget_sub = 0x7f050064;
        public static int widget_plus = 0x7f050062;
        public static int widget_box = 0x7f05005d;
        public static int item_root = 0x7f05003a;
        public static int item_title = 0x7f05003c;
        public static int item_sub = 0x7f05003b;
        public static int item_box = 0x7f050039;
        public static int item_body = 0x7f050038;
        private id() {}
    }

    public static final class layout {
        public static int widget_item = 0x7f070009;
        public static int widget_line = 0x7f07000a;
        public static int widget_list = 0x7f07000b;
        public static int widget_note = 0x7f07000c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int all_notes = 0x7f090004;
        public static int app_name = 0x7f090006;
        public static int app_title = 0x7f090007;
        public static int action_cancel = 0x7f090002;
        public static int action_ok = 0x7f090003;
        public static int empty = 0x7f09002a;
        public static int new_note_title = 0x7f090043;
        public static int new_note = 0x7f090042;
        public static int untitled = 0x7f090073;
        public static int write_here = 0x7f09007d;
        public static int delete = 0x7f09001b;
        public static int share = 0x7f090059;
        public static int colours = 0x7f090012;
        public static int dictate = 0x7f09001f;
        public static int dictate_no_model = 0x7f090022;
        public static int dictate_no_mic = 0x7f090021;
        public static int dictate_no_speech = 0x7f090023;
        public static int dictating = 0x7f090026;
        public static int find = 0x7f09002f;
        public static int nothing_found = 0x7f090048;
        public static int delete_folder = 0x7f09001c;
        public static int delete_folder_q = 0x7f09001e;
        public static int delete_folder_keep = 0x7f09001d;
        public static int move_to_folder = 0x7f09003e;
        public static int new_folder = 0x7f090040;
        public static int new_folder_name = 0x7f090041;
        public static int no_folder = 0x7f090045;
        public static int rename = 0x7f090054;
        public static int folder = 0x7f090030;
        public static int folders_hint = 0x7f090031;
        public static int folders_setting = 0x7f090032;
        public static int on = 0x7f09004a;
        public static int off = 0x7f090049;
        public static int settings = 0x7f090058;
        public static int dictation_hint = 0x7f090028;
        public static int font = 0x7f090033;
        public static int text_size = 0x7f09006d;
        public static int language = 0x7f090038;
        public static int dictate_failed = 0x7f090020;
        public static int dictate_refused = 0x7f090024;
        public static int language_auto = 0x7f090039;
        public static int size_mb = 0x7f09005b;
        public static int dictation = 0x7f090027;
        public static int dictate_stopped = 0x7f090025;
        public static int quality_high = 0x7f09004e;
        public static int quality_high_hint = 0x7f09004f;
        public static int quality_normal = 0x7f090050;
        public static int credits = 0x7f090018;
        public static int haptics = 0x7f090034;
        public static int stop = 0x7f090061;
        public static int widget_note_name = 0x7f09007b;
        public static int widget_note_pick = 0x7f09007c;
        public static int widget_note_desc = 0x7f090079;
        public static int widget_list_name = 0x7f090078;
        public static int widget_list_desc = 0x7f090077;
        public static int widget_line_name = 0x7f090076;
        public static int widget_line_desc = 0x7f090075;
        public static int widget_note_gone = 0x7f09007a;
        public static int speak_here = 0x7f09005c;
        public static int export_credentials = 0x7f09002c;
        public static int export_credentials_hint = 0x7f09002d;
        public static int import_credentials = 0x7f090035;
        public static int credentials_imported = 0x7f090013;
        public static int credentials_imported_from = 0x7f090014;
        public static int credentials_nothing = 0x7f090016;
        public static int credentials_not_a_file = 0x7f090015;
        public static int credentials_unreadable = 0x7f090017;
        public static int empty_short = 0x7f09002b;
        public static int books = 0x7f090008;
        public static int sync_on_open = 0x7f090067;
        public static int sync_now = 0x7f090066;
        public static int sync_synced = 0x7f090068;
        public static int sync_failed = 0x7f090063;
        public static int not_synced = 0x7f090047;
        public static int yesterday = 0x7f09007e;
        public static int about = 0x7f090000;
        public static int link_open = 0x7f09003b;
        public static int model_not_yet = 0x7f09003d;
        public static int link_call = 0x7f09003a;
        public static int link_write = 0x7f09003c;
        public static int server = 0x7f090056;
        public static int username = 0x7f090074;
        public static int password = 0x7f09004b;
        public static int recommended = 0x7f090053;
        public static int account_hint = 0x7f090001;
        public static int transcribing_plain = 0x7f090072;
        public static int sync_wrong_login = 0x7f09006a;
        public static int sync_failed_detail = 0x7f090064;
        public static int sync_method_unsupported = 0x7f090065;
        public static int phase_model = 0x7f09004c;
        public static int phase_transcribe = 0x7f09004d;
        public static int theme_dark = 0x7f09006e;
        public static int theme_light = 0x7f09006f;
        public static int export_saved = 0x7f09002e;
        public static int share_export = 0x7f09005a;
        public static int sync_syncing = 0x7f090069;
        public static int no_app_for_this = 0x7f090044;
        public static int server_copy = 0x7f090057;
        private string() {}
    }

    public static final class style {
        public static int Theme_ReadersNotes = 0x7f0a0008;
        private style() {}
    }

    public static final class xml {
        public static int credentials_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        public static int widget_note_info = 0x7f0c0004;
        public static int widget_list_info = 0x7f0c0003;
        public static int widget_line_info = 0x7f0c0002;
        private xml() {}
    }
}
