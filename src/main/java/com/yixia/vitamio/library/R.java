package com.yixia.vitamio.library;

public final class R {
    public static final class drawable {
        public static final int dot_select=0x7f02001c;
        public static final int dot_shape=0x7f02001d;
        public static final int fuzhu_banbenshengji1=0x7f020021;
        public static final int fuzhu_banbenshengji2=0x7f020022;
        public static final int fuzhu_banbenshengji3=0x7f020023;
        public static final int fuzhu_guanyu1=0x7f020024;
        public static final int fuzhu_guanyu2=0x7f020025;
        public static final int fuzhu_guanyu3=0x7f020026;
        public static final int ic_launcher=0x7f02003a;
        public static final int mediacontroller_bg=0x7f02004d;
        public static final int mediacontroller_fullscreen=0x7f02004e;
        public static final int mediacontroller_nofullscreen=0x7f02004f;
        public static final int mediacontroller_pause01=0x7f020050;
        public static final int mediacontroller_pause02=0x7f020051;
        public static final int mediacontroller_pause_button=0x7f020052;
        public static final int mediacontroller_play01=0x7f020053;
        public static final int mediacontroller_play02=0x7f020054;
        public static final int mediacontroller_play_button=0x7f020055;
        public static final int mediacontroller_seekbar=0x7f020056;
        public static final int mediacontroller_seekbar01=0x7f020057;
        public static final int mediacontroller_seekbar02=0x7f020058;
        public static final int mediacontroller_seekbar_thumb=0x7f020059;
        public static final int shape=0x7f020085;
    }
    public static final class id {
        public static final int mediacontroller_file_name=0x7f0800f9;
        public static final int mediacontroller_play_fullscreen=0x7f0800f4;
        public static final int mediacontroller_play_pause=0x7f0800f5;
        public static final int mediacontroller_seekbar=0x7f0800f8;
        public static final int mediacontroller_time_current=0x7f0800f6;
        public static final int mediacontroller_time_total=0x7f0800f7;
        public static final int rl_mediacontroller=0x7f0800f3;
    }
    public static final class layout {
        public static final int mediacontroller1=0x7f030032;
    }
    public static final class raw {
        public static final int libarm=0x7f050000;
    }
    public static final class string {
        public static final int VideoView_error_button=0x7f06000b;
        public static final int VideoView_error_text_invalid_progressive_playback=0x7f060009;
        public static final int VideoView_error_text_unknown=0x7f06000a;
        public static final int VideoView_error_title=0x7f060008;
        public static final int mediacontroller_play_pause=0x7f06000c;
        public static final int permission_group_tools_description=0x7f060003;
        public static final int permission_group_tools_label=0x7f060002;
        public static final int permission_receive_messages_description=0x7f060005;
        public static final int permission_receive_messages_label=0x7f060004;
        public static final int permission_write_providers_description=0x7f060007;
        public static final int permission_write_providers_label=0x7f060006;
        public static final int vitamio_init_decoders=0x7f060001;
        public static final int vitamio_library_app_name=0x7f060000;
    }
    public static final class style {
        public static final int MediaController_SeekBar=0x7f070000;
        public static final int MediaController_Text=0x7f070001;
    }
}
