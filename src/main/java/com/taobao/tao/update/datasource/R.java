package com.taobao.tao.update.datasource;

/**
 * 应用程序资源类
 * 
 */
public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131558428;

        private string() {}
    }
}
