package com.ximalaya.android.teaencrypt;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755051;

        private string() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;

        private mipmap() {
        }
    }
}
