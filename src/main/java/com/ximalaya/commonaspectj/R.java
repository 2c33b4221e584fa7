package com.ximalaya.commonaspectj;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755051;

        private string() {
        }
    }

    public static final class id {
        public static final int common_key_mark_inflate_layout_name = 2131296381;

        private id() {
        }
    }
}
