package com.dradavex.msmcomposer;

public final class R {
    public static final class color {
        public static int CodeEntry=0x7f040000;
        public static int error_message=0x7f04002c;
    }
    public static final class drawable {
        public static int closebutton=0x7f060054;
        public static int ic_stat_notification=0x7f060056;
        public static int icon_background=0x7f060057;
        public static int icon_foreground=0x7f060058;
    }
    public static final class id {
        public static int ButtonLogin=0x7f070001;
        public static int layout_main=0x7f07003f;
    }
    public static final class layout {
        public static int main=0x7f09001c;
        public static int main_oauth=0x7f09001d;
    }
    public static final class mipmap {
        public static int icon=0x7f0a0000;
    }
    public static final class string {
        public static int abort_video=0x7f0c001f;
        public static int allow_permission=0x7f0c0020;
        public static int app_name=0x7f0c0021;
        public static int deny_permission=0x7f0c0027;
        public static int exit_prompt_no=0x7f0c002a;
        public static int exit_prompt_text=0x7f0c002b;
        public static int exit_prompt_yes=0x7f0c002c;
        public static int exit_text=0x7f0c002d;
        public static int gp_app_id=0x7f0c002e;
        public static int license_err=0x7f0c002f;
        public static int license_fail=0x7f0c0030;
        public static int license_ok=0x7f0c0031;
        public static int license_retry=0x7f0c0032;
        public static int logtag=0x7f0c0033;
        public static int market_link=0x7f0c0034;
        public static int ok_text=0x7f0c0035;
        public static int permission_needed=0x7f0c0037;
        public static int preview_video=0x7f0c0038;
        public static int resume_text=0x7f0c003b;
        public static int retry_text=0x7f0c003c;
        public static int save_video=0x7f0c003d;
        public static int share_video=0x7f0c003f;
    }
    public static final class style {
        public static int GCAlert=0x7f0d00a3;
        public static int GCOverlay=0x7f0d00a4;
        public static int Theme_Invisible=0x7f0d011d;
        public static int Theme_Transparent=0x7f0d011e;
    }
    public static final class xml {
        public static int provider_paths=0x7f0f0000;
    }
}
