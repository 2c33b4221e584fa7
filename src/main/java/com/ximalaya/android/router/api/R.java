package com.ximalaya.android.router.api;

/**
 * app资源引用文件
 */
public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755051;

        private string() {
        }
    }
}
