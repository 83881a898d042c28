package com.dradavex.hydra;

public final class R {
    public static final class raw {
        public static int moga_pocket = 0x7f0b0000;
        public static int moga_pocket_hid = 0x7f0b0001;
        public static int moga_pro = 0x7f0b0002;
        public static int moga_pro_hid = 0x7f0b0003;
        public static int one_profile_to_rule_them_all = 0x7f0b0004;
    }
}
